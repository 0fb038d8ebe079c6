package com.fennolor.art.studio.community.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress overlay over a view group that blocks touches while shown.
 */
public class LoadingIndicator {
    private FrameLayout overlay;

    /** Adds the hidden overlay to parent, on the given background colour. */
    public void attach(Activity activity, ViewGroup parent, int backgroundColor) {
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(backgroundColor);
        // Clickable, so touches are consumed here instead of reaching the views beneath.
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        overlay.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Fills the parent. attach must run before show or hide, which use overlay.
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        overlay.setVisibility(View.VISIBLE);
        // Brings the overlay above views that were added to parent after attach.
        overlay.bringToFront();
    }

    public void hide() {
        overlay.setVisibility(View.GONE);
    }
}
