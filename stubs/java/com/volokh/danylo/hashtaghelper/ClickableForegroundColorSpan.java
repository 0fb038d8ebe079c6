/*
 * Stand-in for danylovolokh's hashtag-helper (served only by the retired jcenter): a coloured,
 * clickable #tag.
 */
package com.volokh.danylo.hashtaghelper;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableForegroundColorSpan extends ClickableSpan {
    private final int color;
    private final String hashTag;
    private final HashTagHelper.OnHashTagClickListener listener;

    public ClickableForegroundColorSpan(int color, String hashTag, HashTagHelper.OnHashTagClickListener listener) {
        this.color = color;
        this.hashTag = hashTag;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(color);
    }

    @Override
    public void onClick(View widget) {
        listener.onHashTagClicked(hashTag);
    }
}
