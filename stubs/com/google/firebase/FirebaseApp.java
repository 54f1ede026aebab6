/*
 * Stand-in for Firebase's FirebaseApp (not the real library): push messaging cannot be had here.
 * It only remembers the application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp sInstance;
    private final Context mContext;

    private FirebaseApp(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new FirebaseApp(context);
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance()
    {
        return sInstance;
    }

    public Context getApplicationContext()
    {
        return mContext;
    }
}
