/*
 * Shows a one-button dialog for a target view, holding the view pressed while the dialog is open.
 */
package com.fennolor.art.studio.common.prefs;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cas.car.photo.frames.R;

/**
 * Points out a control the first time: a dialog titled with what the target does.
 */
public class TutorialHelper {

    public static void show(Activity activity, View target, String title, String text, boolean cancelable) {
        if (target == null || activity.isFinishing()) {
            return;
        }
        // The dismiss listener unpresses it however the dialog closes: OK, back, or a touch
        // outside when cancelable.
        target.setPressed(true);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> target.setPressed(false))
                .show();
    }
}
