/*
 * Checked exception that SessionImpl.checkSession() throws once a session is marked expired.
 */
package com.bratefen.comboCPrmiService.Exceptions;

public class SessionExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;
}
