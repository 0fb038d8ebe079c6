package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.text.DecorData;

/**
 * A sticker's placement. The bitmap is drawn at (left, top) in its own coordinates, which puts
 * its centre at the origin, so the matrix scales and turns it about its centre.
 */
public class StickerData extends DecorData {
    /**
     * Set by StickerView to minus half the bitmap's width, e.g. -100 for 200 px.
     */
    public float left;
    public float top;
}
