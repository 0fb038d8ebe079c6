package com.fennolor.art.studio.m.g;

import android.app.Activity;
import android.content.Intent;

import com.fennolor.art.studio.f.UriHelper;

/**
 * Turns the result of an image pick into imagePath, then calls back.
 */
public class ImagePicker {
    private final Activity activity;
    private PickCallback callback;
    public String imagePath;

    public interface PickCallback {
        void onImagePicked();
    }

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    /** Does nothing when the result holds no readable image. */
    public void handleResult(Intent data) {
        // A null intent or a uri that gives no path leaves imagePath as it was and calls nothing
        // back.
        String path = data == null ? null : UriHelper.getPath(activity, data.getData());
        if (path != null) {
            // The callback carries no data, so imagePath is set before it runs for the callback to
            // read.
            imagePath = path;
            if (callback != null) {
                callback.onImagePicked();
            }
        }
    }
}
