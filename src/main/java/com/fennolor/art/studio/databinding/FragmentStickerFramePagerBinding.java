/*
 * Abstract data binding for the sticker/frame pager layout. It holds its three views: the list,
 * the empty-state container and that container's Lottie animation. A subclass passes them in
 * through the constructor.
 */
package com.fennolor.art.studio.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Binding of fragment_sticker_frame_pager: the list and its empty state. A real build generates
 * it; i.StickerFrameBinding is its implementation.
 */
public abstract class FragmentStickerFramePagerBinding extends ViewDataBinding {
    /**
     * Animation shown inside emptyView when the list has nothing to show.
     */
    public final LottieAnimationView emptyAnimation;
    public final RecyclerView recyclerView;
    public final RelativeLayout emptyView;

    protected FragmentStickerFramePagerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                               LottieAnimationView emptyAnimation, RecyclerView recyclerView, RelativeLayout emptyView) {
        // localFieldCount is passed straight to ViewDataBinding, which uses it to size its
        // observed-field tracking.
        super(bindingComponent, root, localFieldCount);
        this.emptyAnimation = emptyAnimation;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }
}
