/*
 * Checks that inflating two layouts through DataBindingUtil produces binding objects whose fields
 * point at the views with the matching ids. The sticker frame test also checks the concrete
 * binding class and that the binding is stored as the root's tag. Each test inflates into a
 * throwaway FrameLayout parent without attaching to it.
 */
package com.fennolor.art.studio.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.databinding.FragmentStickerFramePagerBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    @Test
    public void inflatedLayoutBindsItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The FrameLayout is passed only so the root gets layout params; false keeps it from being
        // added to that parent.
        FragmentStickerFramePagerBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity),
                R.layout.fragment_sticker_frame_pager, new FrameLayout(activity), false);

        // The declared type is FragmentStickerFramePagerBinding, but the object returned must be
        // exactly StickerFrameBinding.
        assertEquals(StickerFrameBinding.class, binding.getClass());
        assertSame(binding.getRoot().findViewById(R.id.rcv_fragment_sticker_frame_pager), binding.recyclerView);
        assertSame(binding.getRoot().findViewById(R.id.rlt_fragment_sticker_no_data), binding.emptyView);
        assertSame(binding.getRoot().findViewById(R.id.lav_fragment_sticker_frame_no_data), binding.emptyAnimation);
        // The binding is expected as the root's plain tag, with no key.
        assertSame(binding, binding.getRoot().getTag());
    }

    @Test
    public void socialRowFillsEverySlot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.item_social,
                new FrameLayout(activity), false);

        // The row's root view itself is the itemRootLayout field, not a child found inside it.
        assertSame(binding.getRoot(), binding.itemRootLayout);
        assertSame(binding.getRoot().findViewById(R.id.imv_item_social_not_funny), binding.notFunnyIcon);
        assertSame(binding.getRoot().findViewById(R.id.txt_social_date_time), binding.dateTimeView);
    }
}
