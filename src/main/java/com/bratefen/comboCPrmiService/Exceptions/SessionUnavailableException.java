/*
 * Checked exception with no extra state, declared by Session's stopServer() and startServer().
 */
package com.bratefen.comboCPrmiService.Exceptions;

public class SessionUnavailableException extends Exception
{
    private static final long serialVersionUID = 1L;
}
