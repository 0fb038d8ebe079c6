/*
 * Binds the leader board layout. The constructor maps the view tree into a two-slot array, keeps
 * slot 0 as the LinearLayout root and hands slot 1, the RecyclerView, to the superclass, then
 * marks the binding dirty. No data expressions are bound, so a rebind only resets the dirty flag.
 */
package com.fennolor.art.studio.i;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

public class LeaderBoardBinding extends BindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * -1 sets every bit, so hasPendingBindings reports true until executeBindings first runs.
     */
    private long dirtyFlags = -1L;
    private final LinearLayout rootLayout;

    static {
        // The list's id takes slot 1 because slot 0 is kept for the root, which mapBindings finds
        // by its tag.
        sViewsWithIds.put(R.id.rcv_leader_board_list, 1);
    }

    public LeaderBoardBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 2, sIncludes, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this){
            if (this.dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    public void invalidateAll() {
        synchronized (this){
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    private LeaderBoardBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (RecyclerView) bindings[1]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }
}
