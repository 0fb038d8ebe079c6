package com.fennolor.art.studio.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Stickers paired with the favourite frames; with none, a favourite opens its frame.
 */
public class FavoriteStickers {
    /**
     * Empty by default, so a favourite opens its frame.
     */
    public static List<Item> list = new ArrayList<>();
    /** Whether a lone favourite sticker is placed by the tapped position. */
    public static boolean usePosition;

    /**
     * A sticker path and its position, both fixed when made.
     */
    public static class Item {
        private final String stickerPath;
        private final int stickerPos;

        public Item(String stickerPath, int stickerPos) {
            this.stickerPath = stickerPath;
            this.stickerPos = stickerPos;
        }

        public String getStickerPath() {
            return stickerPath;
        }

        public int getStickerPos() {
            return stickerPos;
        }
    }
}
