/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (not the real
 * library): no push service is reachable, so the registration token is one made for this
 * install (a random UUID) and kept in the app's SharedPreferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging
{
    private static final String PREFS_NAME = "firebase_messaging";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseMessaging(Context context)
    {
        mContext = context;
    }

    /**
     * Needs FirebaseApp.initializeApp to have run, or throws IllegalStateException.
     */
    public static FirebaseMessaging getInstance()
    {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * The token of this install, the same on every call.
     */
    public Task<String> getToken()
    {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null)
        {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
