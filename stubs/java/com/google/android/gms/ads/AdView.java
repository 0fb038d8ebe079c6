/*
 * Stand-in for Google Mobile Ads 19.x (play-services-ads), which can't be had here. A load answers
 * on the main looper with a filled test ad, or fails while MobileAds.failingLoads is above zero.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: once loaded it shows "Test ad" at its size's height. */
public class AdView extends FrameLayout {
    /**
     * Defaults to a banner here; the SDK's view throws on load when no size was set.
     */
    private AdSize adSize = AdSize.BANNER;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answer(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText("Test ad");
                text.setTextColor(Color.WHITE);
                text.setGravity(Gravity.CENTER);
                setBackgroundColor(Color.rgb(0x34, 0xA8, 0x53));
                addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(getContext())));
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
