// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was opened. */
    public void onAdOpened() {
    }

    /** The ad was closed. */
    public void onAdClosed() {
    }
}
