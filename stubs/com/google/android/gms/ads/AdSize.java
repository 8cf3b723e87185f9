// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
package com.google.android.gms.ads;

/**
 * BANNER here carries no size, unlike the SDK's 320 by 50 banner.
 */
public class AdSize {
    /** The banner size. */
    public static final AdSize BANNER = new AdSize();
}
