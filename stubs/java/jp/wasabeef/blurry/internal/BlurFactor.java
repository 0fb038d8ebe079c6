/*
 * Stand-in for Blurry 3.x's jp.wasabeef.blurry.internal (not served here; 4.x hides these
 * classes): the size, radius and sampling of a blur.
 */
package jp.wasabeef.blurry.internal;

import android.graphics.Color;

public class BlurFactor {
    public int width;
    public int height;
    public int radius = 25;
    public int sampling = 1;
    public int color = Color.TRANSPARENT;
}
