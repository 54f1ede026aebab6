/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not the real library).
 * No ad service is reachable here, so there is nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
    private MobileAds()
    {
    }

    /**
     * Does nothing: no ad is ever served.
     */
    public static void initialize(Context context, String applicationCode)
    {
    }
}
