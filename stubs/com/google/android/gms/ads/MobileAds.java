// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** The stand-in asks no ad server, so there is nothing to set up. */
    public static void initialize(Context context, String applicationId) {
    }
}
