/*
 * Picks the binding class for an inflated data-binding view by checking both the requested layout
 * id and the view's root tag, then hands the component and view to that binding's constructor.
 * Four layouts are handled, and anything else ends in an exception.
 */
package com.fennolor.art.studio;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.i.LeaderBoardBinding;
import com.fennolor.art.studio.i.NotificationBinding;
import com.fennolor.art.studio.i.SocialItemBinding;
import com.fennolor.art.studio.i.StickerFrameBinding;

/**
 * Maps each data-binding layout to its binding class. A real build generates this class; the root
 * tag "layout/<name>_0" marks a view inflated from that layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Both checks must pass. For example, layoutId R.layout.item_social with tag
        // "layout/item_social_0" gives a SocialItemBinding, while the same id with any other tag,
        // or a null tag, falls through to the exception.
        Object tag = view.getTag();
        if (layoutId == R.layout.fragment_sticker_frame_pager && "layout/fragment_sticker_frame_pager_0".equals(tag)) {
            return new StickerFrameBinding(component, view);
        } else if (layoutId == R.layout.item_social && "layout/item_social_0".equals(tag)) {
            return new SocialItemBinding(component, view);
        } else if (layoutId == R.layout.fragment_leader_board && "layout/fragment_leader_board_0".equals(tag)) {
            return new LeaderBoardBinding(component, view);
        } else if (layoutId == R.layout.fragment_notification && "layout/fragment_notification_0".equals(tag)) {
            return new NotificationBinding(component, view);
        }
        throw new IllegalArgumentException("The tag for this layout is invalid: " + tag);
    }
}
