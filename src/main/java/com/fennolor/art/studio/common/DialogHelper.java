package com.fennolor.art.studio.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cas.car.photo.frames.R;

/**
 * The app's confirm and message dialogs.
 */
public class DialogHelper {

    /** title may be null; the positive button runs onConfirm, the negative one only closes. */
    public static void showConfirmDialog(Activity activity, String title, String message, String positive,
                                         boolean cancelable, boolean showNegative, DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, onConfirm);
        if (showNegative) {
            // A null listener only dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    /** A message with one button. */
    public static void showMessage(Activity activity, String title, String message, String button,
                                   boolean cancelable, boolean showNegative, DialogInterface.OnClickListener onButton) {
        // Same dialog as a confirm; with showNegative true it also gets a cancel button.
        showConfirmDialog(activity, title, message, button, cancelable, showNegative, onButton);
    }
}
