/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
 * the real library): the device's Google host app is taken as present, so Play services always
 * answers available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Nothing is ever wrong with the stand-in, so there is nothing for the user to resolve.
     */
    public boolean isUserResolvableError(int errorCode)
    {
        return false;
    }

    /**
     * A plain dialog naming the error.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
