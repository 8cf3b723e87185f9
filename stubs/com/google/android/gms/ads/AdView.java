// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
// A placeholder banner, a solid bar reading "Ad"; a tap opens the ad through its listener's onAdOpened().
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0, 90, 160));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(0, 30, 0, 30);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onAdOpened();
            }
        });
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Only shows the text, unlike the SDK, which fetches a banner and calls onAdLoaded or
     * onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
