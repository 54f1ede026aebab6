/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (not the
 * real library): a token could not be handed out.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
