// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
// It has nothing to show, so show() reports at once through the listener's onAdClosed() that the ad closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Loaded at once with no onAdLoaded call, unlike the SDK's asynchronous load.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    /** Whether an ad is loaded and can be shown. */
    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null)
            listener.onAdClosed();
    }
}
