package com.fennolor.art.studio.r;

import com.fennolor.art.studio.model.StickerItem;

/**
 * Implemented by the home screen: a pick in the thumbnail browser, and pack download progress.
 */
public interface ItemSelectListener {
    void onFrameSelected(StickerItem item, int position);

    void onProgressUpdate(int status);

    void onStatusMessage(String message);
}
