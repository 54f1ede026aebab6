/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (not the real
 * library). It never loads, so isLoaded stays false and show has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    /**
     * Loads nothing.
     */
    public void loadAd(AdRequest adRequest)
    {
    }

    /**
     * The listener is never called, since no ad loads.
     */
    public void setAdListener(AdListener adListener)
    {
    }

    public boolean isLoaded()
    {
        return false;
    }

    public void show()
    {
    }
}
