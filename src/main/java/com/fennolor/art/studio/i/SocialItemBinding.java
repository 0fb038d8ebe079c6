/*
 * Binds one social feed item. mapBindings fills 28 slots: slots 2 to 27 come from the ids in the
 * static table, and slots 0 and 1 are found by tag. The constructor passes every slot to the
 * superclass, cast to its view type. It then clears the tags on itemRootLayout and
 * itemContentLayout and stores the binding on the root. The dirty flag starts with every bit set,
 * and invalidateAll sets it to 1 and requests a rebind. Because no expressions are bound,
 * executeBindings only resets it to 0.
 */
package com.fennolor.art.studio.i;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cas.car.photo.frames.R;

import com.airbnb.lottie.LottieAnimationView;

import de.hdodenhof.circleimageview.CircleImageView;

public class SocialItemBinding extends SocialBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        // Each number is the id's index in the bindings array. Adding an id needs a free slot and
        // a larger count in the public constructor.
        sViewsWithIds.put(R.id.imv_social_avatar, 2);
        sViewsWithIds.put(R.id.txt_item_social_title, 3);
        sViewsWithIds.put(R.id.txt_social_date_time, 4);
        sViewsWithIds.put(R.id.btn_item_social_follow, 5);
        sViewsWithIds.put(R.id.imv_item_social_edit_post, 6);
        sViewsWithIds.put(R.id.txt_item_social_caption, 7);
        sViewsWithIds.put(R.id.imv_item_social_preview, 8);
        sViewsWithIds.put(R.id.imv_item_social_gif_loading, 9);
        sViewsWithIds.put(R.id.lav_item_social_loading, 10);
        sViewsWithIds.put(R.id.imv_item_social_like_total, 11);
        sViewsWithIds.put(R.id.txt_item_social_like_total, 12);
        sViewsWithIds.put(R.id.ll_item_social_not_funny_total, 13);
        sViewsWithIds.put(R.id.txt_item_social_not_funny_total, 14);
        sViewsWithIds.put(R.id.txt_item_social_dot, 15);
        sViewsWithIds.put(R.id.txt_item_social_comment, 16);
        sViewsWithIds.put(R.id.ll_item_social_ad, 17);
        sViewsWithIds.put(R.id.btn_item_social_add_more_like, 18);
        sViewsWithIds.put(R.id.swc_item_social_hide, 19);
        sViewsWithIds.put(R.id.ll_item_social_hide_category, 20);
        sViewsWithIds.put(R.id.swc_item_social_hide_category, 21);
        sViewsWithIds.put(R.id.btn_item_social_like, 22);
        sViewsWithIds.put(R.id.imv_item_social_like_btn, 23);
        sViewsWithIds.put(R.id.txt_item_social_like_btn, 24);
        sViewsWithIds.put(R.id.btn_item_social_comment, 25);
        sViewsWithIds.put(R.id.btn_item_social_not_funny, 26);
        sViewsWithIds.put(R.id.imv_item_social_not_funny, 27);
    }

    public SocialItemBinding(DataBindingComponent bindingComponent, View view) {
        // 28 is one more than the highest slot, 27 for the not-funny image.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 28, sIncludes, sViewsWithIds));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // This lock is shared with invalidateAll and executeBindings, so a flag written on one
        // thread is seen here on another.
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

    private SocialItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Arguments follow the superclass parameters rather than slot order. Slot 0, the
        // LinearLayout root, and slot 1, the RelativeLayout content, arrive as the 17th and 18th
        // views. Views of the same type, such as the eight TextViews at the end, can be swapped
        // without a compile error, so each index must match its parameter.
        super(bindingComponent, view, 0, (Button) bindings[18], (RelativeLayout) bindings[25], (Button) bindings[5], (RelativeLayout) bindings[22], (RelativeLayout) bindings[26], (ImageButton) bindings[6], (ImageView) bindings[9], (ImageView) bindings[23], (ImageView) bindings[11], (ImageView) bindings[27], (ImageView) bindings[8], (CircleImageView) bindings[2], (LottieAnimationView) bindings[10], (LinearLayout) bindings[17], (LinearLayout) bindings[20], (LinearLayout) bindings[13], (LinearLayout) bindings[0], (RelativeLayout) bindings[1], (Switch) bindings[19], (Switch) bindings[21], (TextView) bindings[7], (TextView) bindings[16], (TextView) bindings[15], (TextView) bindings[24], (TextView) bindings[12], (TextView) bindings[14], (TextView) bindings[3], (TextView) bindings[4]);
        this.itemRootLayout.setTag(null);
        this.itemContentLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }
}
