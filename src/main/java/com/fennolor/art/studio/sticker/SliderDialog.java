/*
 * Shows a modal dialog holding a single seek bar preset to the caller's value. Pressing OK passes
 * the bar's progress, raised to at least 1, to the listener; Cancel closes the dialog without a
 * call. The type only picks the title.
 */
package com.fennolor.art.studio.sticker;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import cas.car.photo.frames.R;

/**
 * A dialog with one bar, 1..100, that reports the value chosen when OK is pressed.
 */
public class SliderDialog {

    public enum Type {
        HARDNESS, SIZE
    }

    public interface ValueListener {
        void onValueSet(int value);
    }

    public static void show(Activity activity, Type type, int current, final ValueListener listener) {
        final SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(100);
        // SeekBar clamps the preset to 0..100, so a current value of 150 starts the bar at 100.
        seekBar.setProgress(current);
        new AlertDialog.Builder(activity)
                .setTitle(type == Type.SIZE ? R.string.brush_size : R.string.hardness)
                .setView(seekBar)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bar itself allows 0, so Math.max lifts it: progress 0 reports 1,
                        // while progress 40 reports 40.
                        listener.onValueSet(Math.max(1, seekBar.getProgress()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
