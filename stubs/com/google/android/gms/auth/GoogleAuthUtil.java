/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not the real
 * library), the two calls google-api-client-android's GoogleAccountCredential makes. It plays
 * the device's Google host app: any Google account on the device (AccountManager, type
 * "com.google") gets an access token for any scope.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil
{
    /** Tokens handed out, by account name and scope. */
    private static final Map<String, String> sTokens = new HashMap<>();

    private GoogleAuthUtil()
    {
    }

    /**
     * Returns the token of this account for this scope, the same one until it is cleared. A
     * token reads "accountName:uuid".
     *
     * @throws GoogleAuthException "BadUsername" when no Google account of that name is on the
     *                             device
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException
    {
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
        {
            if (account.name.equals(accountName))
                onDevice = true;
        }
        if (!onDevice)
            throw new GoogleAuthException("BadUsername");

        String key = accountName + " " + scope;
        String token = sTokens.get(key);
        if (token == null)
        {
            token = accountName + ":" + UUID.randomUUID();
            sTokens.put(key, token);
        }
        return token;
    }

    /**
     * Forgets the token, so the next getToken hands out a new one.
     */
    public static synchronized void clearToken(Context context, String token)
    {
        sTokens.values().remove(token);
    }
}
