/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not the real library).
 * No ad is ever loaded here, so onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }
}
