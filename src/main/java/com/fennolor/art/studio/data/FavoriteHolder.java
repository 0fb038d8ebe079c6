/*
 * The editor's overlay choices, in display order, with "None" first at index 0.
 */
package com.fennolor.art.studio.data;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.model.StickerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The overlays offered in the editor's overlay tab: none, then the lights.
 */
public class FavoriteHolder {
    /**
     * The list is wrapped in an ArrayList so it can be changed at run time, which the fixed-size
     * Arrays.asList alone would not allow.
     */
    public static List<StickerItem> stickerItems = new ArrayList<>(Arrays.asList(
            new StickerItem(0, "None", null, R.drawable.no_pattern_frame),
            new StickerItem(0, "Light 1", null, R.drawable.light_1),
            new StickerItem(0, "Light 2", null, R.drawable.light_2),
            new StickerItem(0, "Light 3", null, R.drawable.light_3)));
}
