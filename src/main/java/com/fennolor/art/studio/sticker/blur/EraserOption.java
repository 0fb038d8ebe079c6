package com.fennolor.art.studio.sticker.blur;

/**
 * What the blur brush does: blur the photo, restore it, or zoom instead of painting.
 */
public enum EraserOption {
    /**
     * Reported by BlurCanvasFragment after the matching specific callback.
     */
    ERASE, RESTORE, ZOOM
}
