/*
 * Stand-in for Google Play services'
 * com.google.android.gms.auth.GooglePlayServicesAvailabilityException (not the real library),
 * as google-api-client-android links to it: Play services itself needs fixing.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent)
    {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode()
    {
        return mConnectionStatusCode;
    }
}
