/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
 * (not the real library): hands out the sign-in intent and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    private final Context mContext;

    GoogleSignInClient(Context context)
    {
        mContext = context;
    }

    /**
     * The intent the host app answers with the chosen account; see
     * GoogleSignIn.getSignedInAccountFromIntent for the result it expects.
     */
    public Intent getSignInIntent()
    {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Forgets the signed-in account.
     */
    public Task<Void> signOut()
    {
        GoogleSignIn.saveAccountName(mContext, null);
        return Tasks.forResult(null);
    }
}
