/*
 * Stand-in for Blurry 3.x's jp.wasabeef.blurry.internal (not served here; 4.x hides these
 * classes): a real blur, three passes of a box blur on the source scaled down by the sampling.
 */
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class Blur {

    /** A new bitmap of factor's size holding the blurred source; radius 0 leaves it sharp. */
    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        int sampling = Math.max(1, factor.sampling);
        // Width and height are held at one pixel or more here, so a zero size gives a 1-by-1
        // bitmap, where Blurry returns null.
        int width = Math.max(1, factor.width / sampling);
        int height = Math.max(1, factor.height / sampling);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / sampling, 1f / sampling);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(factor.color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(source, 0, 0, paint);
        if (factor.radius > 0) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, width, height, factor.radius, true);
                boxBlur(pixels, width, height, factor.radius, false);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        if (sampling == 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, factor.width, factor.height, true);
        bitmap.recycle();
        return scaled;
    }

    /** One box-blur pass along rows or columns, each channel averaged over 2 * radius + 1 pixels. */
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            for (int k = 0; k < Math.min(length, radius); k++) {
                a += line[k] >>> 24;
                r += (line[k] >> 16) & 0xff;
                g += (line[k] >> 8) & 0xff;
                b += line[k] & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                int in = i + radius;
                if (in < length) {
                    a += line[in] >>> 24;
                    r += (line[in] >> 16) & 0xff;
                    g += (line[in] >> 8) & 0xff;
                    b += line[in] & 0xff;
                    count++;
                }
                int out = i - radius - 1;
                if (out >= 0) {
                    a -= line[out] >>> 24;
                    r -= (line[out] >> 16) & 0xff;
                    g -= (line[out] >> 8) & 0xff;
                    b -= line[out] & 0xff;
                    count--;
                }
                pixels[horizontal ? l * width + i : i * width + l] =
                        (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
            }
        }
    }
}
