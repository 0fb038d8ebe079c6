package com.fennolor.art.studio.g;

import com.fennolor.art.studio.adapter.pattern.PatternPicker;
import com.fennolor.art.studio.model.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's favourite frames: the built-in frames, by their index in "_default_frame".
 */
public class FavoriteFrames {
    /**
     * Filled once, when the class loads. Names count from 1: index 0 is "Frame 1".
     */
    public static List<StickerItem> list = new ArrayList<>();

    static {
        for (int i = 0; i < PatternPicker.DEFAULT_FRAMES.length; i++) {
            list.add(new StickerItem(0, "Frame " + (i + 1), null, PatternPicker.DEFAULT_FRAMES[i]));
        }
    }
}
