package com.fennolor.art.studio.effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cas.car.photo.frames.R;

/**
 * The effect libraries. Lights: overlayThumbs with the full-size textureIds. Textures:
 * textureThumbs with the full-size overlayIds and their blend modes. Index 0 is "none" in each.
 */
public class EffectResources {
    /**
     * These are the values stored in blendModes.
     */
    public static final int blendScreen = 0;
    public static final int blendMultiply = 1;
    public static final int blendOverlay = 2;

    /**
     * The four arrays are parallel by index, and entry 0 is "none" with resource 0. Per the class
     * comment, overlayThumbs pairs with textureIds and textureThumbs with overlayIds.
     */
    public static int[] overlayThumbs = {0, R.drawable.light_1_thumb, R.drawable.light_2_thumb, R.drawable.light_3_thumb};
    public static int[] textureIds = {0, R.drawable.light_1, R.drawable.light_2, R.drawable.light_3};
    public static int[] textureThumbs = {0, R.drawable.texture_1_thumb, R.drawable.texture_2_thumb, R.drawable.texture_3_thumb};
    public static int[] overlayIds = {0, R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3};
    /**
     * One mode per texture index: 1 screen, 2 multiply, 3 overlay. Entry 0 belongs to "none".
     */
    public static int[] blendModes = {blendScreen, blendScreen, blendMultiply, blendOverlay};

    /** When false, picks past an adapter's free limit are reported instead of applied. */
    public static boolean autoApply = true;

    private static Drawable placeholder;

    public interface CompletionListener {
        void onComplete();
    }

    public interface PreloadListener {
        void onPreload();
    }

    public interface InitListener {
        void onInit();
    }

    /** Bytes the heap can still grow by. */
    public static double availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // The maximum heap minus the heap in use. For example, 256 MB max with 100 MB used gives
        // 156 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /** The thumbnail of "none". */
    public static Drawable placeholderFor(Activity activity) {
        // Created once and shared until release; its colour is resolved with the first activity
        // passed.
        if (placeholder == null) {
            placeholder = new ColorDrawable(ContextCompat.getColor(activity, R.color.black_30));
        }
        return placeholder;
    }

    public static void release(Context context) {
        // Drops the cached drawable so the next call makes a new one; context is not used.
        placeholder = null;
    }
}
