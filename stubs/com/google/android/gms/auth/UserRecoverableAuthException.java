/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException
 * (not the real library), as google-api-client-android links to it: an auth failure the user
 * can fix through the intent it carries.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent()
    {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
