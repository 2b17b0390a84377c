/*
 * Checked exception thrown by CryptoHelper, holding a message and its underlying cause.
 */
package com.solsadex.basic.encryption;

public class CryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
