/*
 * Checked exception with no extra state, declared by Session.startServer().
 */
package com.bratefen.comboCPrmiService.Exceptions;

public class ServerAlreadyStartedException extends Exception
{
    private static final long serialVersionUID = 1L;
}
