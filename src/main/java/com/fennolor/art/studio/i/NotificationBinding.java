/*
 * Binds the notification screen. mapBindings fills nine slots: seven come from the ids in the
 * static table, and slots 0 and 1 are found by tag. Each child view is cast and passed to the
 * superclass. Afterwards the two tagged layouts lose their tags, the binding is stored on the
 * root, and invalidateAll schedules a first pass that only clears the dirty flag.
 */
package com.fennolor.art.studio.i;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.airbnb.lottie.LottieAnimationView;

public class NotificationBinding extends ContentBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    private final RelativeLayout rootLayout;

    static {
        // The tool bar starts at slot 2 because slots 0 and 1 belong to the tagged root and
        // content layouts.
        sViewsWithIds.put(R.id.tool_bar, 2);
        sViewsWithIds.put(R.id.menu_back, 3);
        sViewsWithIds.put(R.id.textView_header, 4);
        sViewsWithIds.put(R.id.rcv_social_list_notification, 5);
        sViewsWithIds.put(R.id.rlt_social_list_user_no_data, 6);
        sViewsWithIds.put(R.id.lav_social_list_user_no_data, 7);
        sViewsWithIds.put(R.id.pgb_notification, 8);
    }

    public NotificationBinding(DataBindingComponent bindingComponent, View view) {
        // The count 9 is one more than the highest slot used, 8 for the progress bar.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 9, sIncludes, sViewsWithIds));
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

    private NotificationBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order. Slot 1 comes fifth and
        // slot 6 sixth, so swapping these two RelativeLayouts would still compile but would bind
        // the wrong views.
        super(bindingComponent, view, 0, (LottieAnimationView) bindings[7], (ImageButton) bindings[3], (ProgressBar) bindings[8], (RecyclerView) bindings[5], (RelativeLayout) bindings[1], (RelativeLayout) bindings[6], (TextView) bindings[4], (FrameLayout) bindings[2]);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }
}
