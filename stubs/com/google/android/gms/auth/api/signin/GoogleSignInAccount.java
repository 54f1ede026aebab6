/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
 * (not the real library): a signed-in Google account of the device.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
    private final String mEmail;

    GoogleSignInAccount(String email)
    {
        mEmail = email;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public Account getAccount()
    {
        return new Account(mEmail, GoogleSignIn.ACCOUNT_TYPE);
    }
}
