/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A banner as wide as its container: once loaded it shows "Test ad" at the size's height. */
public class AdView extends LinearLayout implements Ad {
    private final AdSize adSize;
    private AdListener listener;

    /**
     * The placement ID is ignored here; the SDK's banner loads from that placement.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.adSize = adSize;
        setGravity(Gravity.CENTER);
        // As wide as its container, as the SDK's banner is.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdSettings.answer(this, listener, new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText("Test ad");
                text.setTextColor(Color.WHITE);
                setBackgroundColor(Color.rgb(0x42, 0x67, 0xB2));
                setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
                addView(text);
            }
        });
    }
}
