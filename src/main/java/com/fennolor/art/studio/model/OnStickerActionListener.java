package com.fennolor.art.studio.model;

/**
 * Implemented by the activity that hosts the shop's tabs.
 */
public interface OnStickerActionListener {
    void onItemClick(StickerItem item, int pos);

    /**
     * A removal is reported by the pack's name alone, with no item or position.
     */
    void onItemRemoved(String name);
}
