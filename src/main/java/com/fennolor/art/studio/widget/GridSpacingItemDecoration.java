/*
 * Sets each RecyclerView cell's offsets so that the gaps between columns come out equal, with the
 * outer edges spaced too when includeEdge is on. getItemOffsets finds the cell's column from its
 * adapter position and splits the spacing between that column's two sides. It then swaps the axes
 * when the layout manager is a horizontal LinearLayoutManager, and GridLayoutManager counts as one
 * since it is a subclass.
 */
package com.fennolor.art.studio.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid (or a strip, for a span of 1), and also around it when
 * includeEdge is set. A horizontal list is spaced across its own direction.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // spanCount must be positive, because zero throws ArithmeticException here. Each item is
        // taken to fill one span, in order.
        int column = position % spanCount;
        int start;
        int end;
        int before;
        int after;
        if (includeEdge) {
            // Example with 3 spans and spacing 30: the columns get start/end 30/10, 20/20 and
            // 10/30. Every cell then takes 40 in total, and each inner gap is 10 + 20 = 30.
            start = spacing - column * spacing / spanCount;
            end = (column + 1) * spacing / spanCount;
            before = position < spanCount ? spacing : 0;
            after = spacing;
        } else {
            // Same example without edges: 0/20, 10/10 and 20/0, which keeps the inner gaps at 30
            // and the outer sides at 0.
            start = column * spacing / spanCount;
            end = spacing - (column + 1) * spacing / spanCount;
            before = position >= spanCount ? spacing : 0;
            after = 0;
        }
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.set(before, start, after, end);
        } else {
            outRect.set(start, before, end, after);
        }
    }
}
