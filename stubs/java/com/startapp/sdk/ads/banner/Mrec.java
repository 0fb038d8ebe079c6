/*
 * Stand-in for the StartApp SDK, which can't be had here: a medium-rectangle ad view showing
 * "Test ad".
 */
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Mrec extends FrameLayout {
    public Mrec(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setText("Test ad");
        text.setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xB3, 0x00));
        float density = context.getResources().getDisplayMetrics().density;
        addView(text, new LayoutParams((int) (300 * density), (int) (250 * density)));
    }
}
