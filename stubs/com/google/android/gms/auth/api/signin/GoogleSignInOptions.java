/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
 * (not the real library). The stand-in host app grants every scope and the e-mail address, so
 * the options carry nothing.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions()
    {
    }

    public static final class Builder
    {
        public Builder(GoogleSignInOptions options)
        {
        }

        public Builder requestScopes(Scope scope)
        {
            return this;
        }

        public Builder requestEmail()
        {
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
