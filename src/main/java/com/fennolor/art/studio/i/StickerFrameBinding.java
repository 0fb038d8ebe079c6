/*
 * Binds the sticker frame pager layout. mapBindings fills four slots: the list, the no-data layout
 * and its animation are found by id, and the RelativeLayout root at slot 0 is found by tag. The
 * constructor passes slots 3, 1 and 2 to the superclass in that order. It then clears the root's
 * tag, stores the binding on the root and calls invalidateAll. With no bound expressions,
 * executeBindings only clears the dirty flag.
 */
package com.fennolor.art.studio.i;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.airbnb.lottie.LottieAnimationView;
import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;

public class StickerFrameBinding extends FragmentStickerFramePagerBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    private final RelativeLayout rootLayout;

    static {
        sViewsWithIds.put(R.id.rcv_fragment_sticker_frame_pager, 1);
        sViewsWithIds.put(R.id.rlt_fragment_sticker_no_data, 2);
        sViewsWithIds.put(R.id.lav_fragment_sticker_frame_no_data, 3);
    }

    public StickerFrameBinding(DataBindingComponent bindingComponent, View view) {
        // 4 covers slots 0 to 3: the root plus the three ids in the static table.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, sIncludes, sViewsWithIds));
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
            // Setting a single bit is enough to make hasPendingBindings true until the requested
            // rebind runs executeBindings and zeroes the flag.
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    private StickerFrameBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (LottieAnimationView) bindings[3], (RecyclerView) bindings[1], (RelativeLayout) bindings[2]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }
}
