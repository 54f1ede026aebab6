/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (not the real library).
 * An empty banner frame usable from layouts; it loads no ad, so its listener hears nothing and
 * callers that show it only on onAdLoaded leave it as the layout set it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
    public AdView(Context context)
    {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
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
}
