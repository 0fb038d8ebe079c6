package com.fennolor.art.studio.widget;

/**
 * Grid spacing given as (spacing, spanCount), with the edges spaced too unless turned off.
 */
public class GridSpacingItemDecoration2 extends GridSpacingItemDecoration {

    public GridSpacingItemDecoration2(int spacing, int spanCount) {
        // The argument order is swapped here; edges default to on and setIncludeEdge can turn them
        // off.
        super(spanCount, spacing, true);
    }
}
