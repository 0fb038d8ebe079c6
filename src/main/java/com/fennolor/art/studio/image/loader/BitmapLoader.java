/*
 * Loads images in two steps. The bounds are read first to choose a power-of-two sample size, then
 * the image is decoded at that size and, if it is still too large, scaled exactly to the limit.
 * loadScaled adds a rotation on top of loadFile.
 */
package com.fennolor.art.studio.image.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decodes images no larger than needed. A max size of 0 or less keeps the full size; every method
 * returns null when the image can't be decoded.
 */
public class BitmapLoader {

    /** The file at path, its longer side at most maxSize, turned by orientation degrees. */
    public static Bitmap loadScaled(String path, int maxSize, int orientation) {
        Bitmap bitmap = loadFile(path, maxSize);
        // Any multiple of 360, including 0 and -360, needs no turn, so the decoded bitmap is
        // returned unchanged.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same bitmap, which must stay alive, so the source is
        // recycled only when it is a separate object.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static Bitmap loadFile(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeFile(path, options), maxSize);
    }

    public static Bitmap loadResource(Resources resources, int resId, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeResource(resources, resId, options), maxSize);
    }

    private static int sampleSize(BitmapFactory.Options bounds, int maxSize) {
        int sample = 1;
        if (maxSize > 0) {
            // Doubles while half the image would still reach maxSize. For example, 4000x3000 with
            // 1080 gives 2, since 2000 >= 1080 but 1000 is not; the image is decoded near
            // 2000x1500 before scaleDown.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null || maxSize <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Scales so the longer side is exactly maxSize, for example 2000x1500 to 1080x810. Each
        // side is kept at least 1 pixel for very thin images.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
