/*
 * Helpers for image paths and post tags: a case-insensitive GIF check, and tag normalisation that
 * trims, lowercases and drops duplicates.
 */
package com.fennolor.art.studio.community.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageUtils {

    public static boolean isGif(String path) {
        // A null path counts as not a GIF; "A.GIF" counts as one.
        return path != null && path.toLowerCase(Locale.US).endsWith(".gif");
    }

    /** The tags in lower case, each once, in their order. */
    public static List<String> extractHashTags(List<String> tags) {
        List<String> result = new ArrayList<>();
        for (String tag : tags) {
            String normalized = tag.trim().toLowerCase(Locale.US);
            // Blank tags are dropped, and a duplicate is skipped after trimming and lowercasing:
            // [" Art", "art ", ""] gives ["art"].
            if (!normalized.isEmpty() && !result.contains(normalized)) {
                result.add(normalized);
            }
        }
        return result;
    }
}
