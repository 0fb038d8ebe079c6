package com.fennolor.art.studio.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.TextView;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.util.ActivityUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the home screen and the pickers: image sizes and orientation, output files, the
 * packs shown on the home screen, and the store page.
 */
public class AppUtils {

    /** The longest side a photo is opened at: base times factor, less when memory is short. */
    public static int getMaxImageSize(Context context, int factor, float base) {
        // For example, base 640 and factor 2 give 1280.
        int size = (int) (base * factor);
        // With a heap limit under 64 MB the side is capped: 1280 becomes 1024, 800 stays 800.
        return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024 ? Math.min(size, 1024) : size;
    }

    /** The downloaded packs, as the home screen's strips show them. */
    public static List<StickerItem> toItemList(List<StickerItem> packs) {
        List<StickerItem> items = new ArrayList<>();
        // packs must not be null; their order is kept.
        for (StickerItem pack : packs) {
            if (pack.isDownloaded()) {
                items.add(pack);
            }
        }
        return items;
    }

    /** Counts the editor opening as a use, for the first-use tutorials. */
    public static void beforeEditorLaunch(Activity activity) {
        ActivityUtils.markChanged(activity);
    }

    /** name plus extension, in folder of the app's external files (or internal ones when there are none). */
    public static File getOutputFile(String name, Context context, String folder, String extension) {
        // Null when shared storage is unavailable.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), folder);
        // The result is ignored: the folder may already exist, and a real failure shows when the
        // file is written.
        dir.mkdirs();
        // extension is appended as given, so it carries its own dot.
        return new File(dir, name + extension);
    }

    /** The rotation, in degrees, the photo's EXIF data asks for; 0 without a path. */
    public static int getImageOrientation(String path) throws IOException {
        if (path == null) {
            return 0;
        }
        // A missing tag reads as normal; flipped and transposed values also give 0.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static void applyTitleStyle(Context context, TextView title) {
        title.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/impact.ttf"));
    }

    public static void openRatePage(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The store app's link first; with nothing to handle it, the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
