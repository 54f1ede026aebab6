/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (not
 * the real library). It plays the device's Google host app: the sign-in result picks a Google
 * account of the device (AccountManager, type "com.google"), and the app remembers it in its
 * own SharedPreferences until sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
    static final String ACCOUNT_TYPE = "com.google";
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String PREFS_NAME = "google_sign_in";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    /** Status code of a failed sign-in. */
    private static final int SIGN_IN_FAILED = 12500;

    /** Application context from the last call that had one; the intent result comes without. */
    private static Context sContext;

    private GoogleSignIn()
    {
    }

    /**
     * The account remembered at sign-in, or null when signed out.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        sContext = context.getApplicationContext();
        String name = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACCOUNT_NAME, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
    {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient(sContext);
    }

    /**
     * Reads the result of the sign-in intent: the account named by its
     * AccountManager.KEY_ACCOUNT_NAME extra, or without that extra the first Google account of
     * the device. The account must be on the device; it is then remembered as signed in.
     * Otherwise the task fails with an ApiException (status 12500).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        if (sContext == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "getClient was not called")));
        String wanted = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        for (Account account : AccountManager.get(sContext).getAccountsByType(ACCOUNT_TYPE))
        {
            if (wanted == null || wanted.equals(account.name))
            {
                saveAccountName(sContext, account.name);
                return Tasks.forResult(new GoogleSignInAccount(account.name));
            }
        }
        return Tasks.forException(new ApiException(new Status(SIGN_IN_FAILED,
                wanted == null ? "No Google account on this device" : "No Google account " + wanted + " on this device")));
    }

    /**
     * Remembers the signed-in account, or forgets it when name is null.
     */
    static void saveAccountName(Context context, String name)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (name == null)
            editor.remove(KEY_ACCOUNT_NAME);
        else
            editor.putString(KEY_ACCOUNT_NAME, name);
        editor.apply();
    }
}
