package com.fennolor.art.studio.sticker;

import com.fennolor.art.studio.model.StickerItem;

/**
 * Implemented by the editor that hosts the sticker picker.
 */
public interface ItemSelectListener {
    /**
     * Implementers receive the picked item together with its position.
     */
    void onItemSelected(StickerItem item, int position);

    void onSelectionChanged(int index);

    void onStickerChanged(String name);
}
