package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.text.DecorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one decoration selected at a time, deselects it on Back, and keeps the stickers of an
 * editor that is recreated (in a ViewModel of the activity) to put them back.
 */
public class StickerHelper {
    /**
     * One selection shared by every editor in the process. It is held weakly so that a view taken
     * away can still be collected.
     */
    private static WeakReference<DecorView> selected = new WeakReference<>(null);

    /** The stickers of an activity that is being recreated. */
    public static class Store extends ViewModel {
        /**
         * Lives in the activity's ViewModel, so it outlasts the recreation; restore empties it.
         */
        final List<Kept> stickers = new ArrayList<>();
    }

    /** A new editor starts with nothing selected. */
    public StickerHelper() {
        // Clears a selection left by an earlier editor, so Back does not act on one of its views.
        selected = new WeakReference<>(null);
    }

    static class Kept {
        final Bitmap bitmap;
        final StickerData data;
        final int alpha;
        final int resId;
        final String path;

        Kept(StickerView view) {
            // The bitmap and data object are kept as they are, so the restored view shares them
            // with the old one.
            bitmap = view.bitmap;
            data = view.getStickerData();
            alpha = view.getBitmapAlpha();
            resId = view.getResId();
            path = view.getPath();
        }
    }

    /** A listener that deselects every other decoration in the container. */
    public static DecorView.OnSelectListener createSelectListener(final FrameLayout container) {
        return new DecorView.OnSelectListener() {
            @Override
            public void onSelected(DecorView view) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    // Skips the view that was just selected and any child that is not a
                    // decoration.
                    if (child != view && child instanceof DecorView && ((DecorView) child).isViewSelected()) {
                        ((DecorView) child).setViewSelected(false);
                    }
                }
                // Remembered for handleBack.
                selected = new WeakReference<>(view);
            }
        };
    }

    static void keep(Context context, StickerView view) {
        // Keeps stickers only while the activity is changing configurations; any other detach
        // keeps nothing.
        if (context instanceof FragmentActivity && ((FragmentActivity) context).isChangingConfigurations()) {
            new ViewModelProvider((FragmentActivity) context).get(Store.class).stickers.add(new Kept(view));
        }
    }

    /** Puts back the stickers kept when the host was recreated. */
    public void restore(FragmentActivity host, FrameLayout container, StickerView.StickerEditListener editListener) {
        Store store = new ViewModelProvider(host).get(Store.class);
        // Both icons are decoded once here and shared by every restored sticker.
        Bitmap removeIcon = BitmapFactory.decodeResource(host.getResources(), R.drawable.remove_text);
        Bitmap scaleIcon = BitmapFactory.decodeResource(host.getResources(), R.drawable.scale_text);
        for (Kept kept : store.stickers) {
            // The kept data brings its matrix along. The constructor sets left and top again from
            // the same bitmap, so they come out unchanged.
            StickerView view = new StickerView(host, kept.bitmap, kept.data, removeIcon, scaleIcon, kept.resId, kept.path);
            view.setBitmapAlpha(kept.alpha);
            view.setTextAndStickerSelectedListner(createSelectListener(container));
            view.setStickerViewEditModeListener(editListener);
            container.addView(view);
        }
        // Emptied so that a later restore does not add the same stickers twice.
        store.stickers.clear();
    }

    /** Deselects the selected decoration; false when none was selected. */
    public boolean handleBack() {
        DecorView view = selected.get();
        // A view already taken out of its container does not use up a Back press.
        if (view != null && view.isViewSelected() && view.getParent() != null) {
            view.setViewSelected(false);
            return true;
        }
        return false;
    }
}
