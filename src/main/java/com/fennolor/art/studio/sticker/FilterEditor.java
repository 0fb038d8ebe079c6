package com.fennolor.art.studio.sticker;

/**
 * Listener types of the filter editor.
 */
public class FilterEditor {

    /**
     * AdjustListener declares no methods; FilterChangeListener gets the chosen tab's index.
     */
    public interface AdjustListener {
    }

    public interface FilterChangeListener {
        void onFilterChanged(int tabIndex);
    }
}
