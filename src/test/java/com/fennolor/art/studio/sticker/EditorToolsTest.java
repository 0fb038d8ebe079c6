/*
 * Robolectric tests for the editor tools: the crop view's aspect modes and dragging, the blur
 * brush with undo, erase and restore, its saved settings and toggle broadcast, and the filter
 * editor's light, transparency and texture controls. show attaches a fragment and idles the
 * looper, and touch feeds synthetic MotionEvents. solid builds one-colour bitmaps and
 * changedPixels counts how many pixels differ between two bitmaps. NATIVE graphics mode makes
 * Bitmap and Canvas hold real pixels, which every pixel assertion here depends on.
 */
package com.fennolor.art.studio.sticker;

import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.h.CropView;
import com.fennolor.art.studio.sticker.blur.BlurDrawView;
import com.fennolor.art.studio.sticker.blur.BlurEraserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs work posted during attach, such as layout, so views have sizes before the
        // test touches them.
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, with no modifier keys; the event is recycled
        // after dispatch to return it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void cropModesKeepTheirAspectWhileACornerIsDragged() {
        // Touch coordinates below are crop positions times 400/300, so the crop positions are in
        // the 300 by 200 bitmap's pixels.
        CropView cropView = new CropView(activity, null, 400, 600, solid(300, 200, Color.RED), 1);
        // Each row is {mode, width ratio, height ratio}, so mode 2 must keep 4:3 and mode 10 must
        // keep 2:1.
        int[][] aspects = {{1, 1, 1}, {2, 4, 3}, {4, 16, 9}, {5, 9, 16}, {10, 2, 1}};
        for (int[] aspect : aspects) {
            cropView.setMode(aspect[0]);
            assertAspect(cropView, aspect[1] / (float) aspect[2]);
        }
        cropView.setMode(4);
        // The 300-pixel bitmap spans 400 view pixels, so a bitmap x of 200 is touched at a view x
        // of about 266.7.
        float scale = 400 / 300f;
        // Pull the right-bottom corner up and left.
        touch(cropView, MotionEvent.ACTION_DOWN, cropView.getRightPos() * scale, cropView.getBottomPos() * scale);
        touch(cropView, MotionEvent.ACTION_MOVE, 200 * scale, 150 * scale);
        touch(cropView, MotionEvent.ACTION_UP, 200 * scale, 150 * scale);
        // The corner moved in from the bitmap's right edge while the box kept 16:9.
        assertTrue(cropView.getRightPos() < 300);
        assertAspect(cropView, 16 / 9f);

        // The free mode follows the finger in both directions.
        cropView.setMode(0);
        // The touch starts at the box's top-left corner at (0, 0); in free mode left and top land
        // exactly on the bitmap point (60, 20), and the right edge does not move.
        touch(cropView, MotionEvent.ACTION_DOWN, 0, 0);
        touch(cropView, MotionEvent.ACTION_MOVE, 60 * scale, 20 * scale);
        touch(cropView, MotionEvent.ACTION_UP, 60 * scale, 20 * scale);
        assertEquals(60, cropView.getLeftPos());
        assertEquals(20, cropView.getTopPos());
        assertEquals(300, cropView.getRightPos());
    }

    private static void assertAspect(CropView view, float aspect) {
        float width = view.getRightPos() - view.getLeftPos();
        float height = view.getBottomPos() - view.getTopPos();
        // A tolerance of 0.03 absorbs rounding of the edge positions, for example 300 by 169 gives
        // 1.775 against 1.778.
        assertEquals(aspect, width / height, 0.03f);
        // The box must also stay inside the 300 by 200 bitmap.
        assertTrue(view.getLeftPos() >= 0 && view.getTopPos() >= 0 && view.getRightPos() <= 300 && view.getBottomPos() <= 200);
    }

    @Test
    public void blurBrushBlursUnderTheStrokeAndUndoRestoresIt() {
        // Alternating black and white columns make any blur change pixels, where a solid colour
        // would look the same after blurring.
        Bitmap stripes = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        final Bitmap[] saved = new Bitmap[1];
        final Boolean[] closed = new Boolean[1];
        BlurEraserFragment fragment = BlurEraserFragment.newInstance("blur");
        fragment.setBitmap(stripes);
        fragment.setListener(new BlurEraserFragment.EditorListener() {
            @Override
            public void onSave(Bitmap bitmap) {
                saved[0] = bitmap;
            }

            @Override
            public void onClose(boolean isCloseEditor) {
                closed[0] = isCloseEditor;
            }
        });
        show(fragment);
        View root = fragment.getView();
        // The draw view is the second child of R.id.linear.
        BlurDrawView drawView = (BlurDrawView) ((ViewGroup) root.findViewById(R.id.linear)).getChildAt(1);
        Bitmap original = drawView.getOriginalBitmap();

        // A stroke across the whole width blurs a band of rows; undo takes it back.
        float y = drawView.getHeight() / 2f;
        touch(drawView, MotionEvent.ACTION_DOWN, 0, y);
        touch(drawView, MotionEvent.ACTION_MOVE, drawView.getWidth(), y);
        touch(drawView, MotionEvent.ACTION_UP, drawView.getWidth(), y);
        // After the stroke some pixels differ from the copy taken before it.
        int changed = changedPixels(original, drawView.getOriginalBitmap());
        assertTrue(changed > 0);
        View undo = root.findViewById(R.id.btn_blur_canvas_undo);
        // Undo is enabled after one stroke and disabled again once that only stroke is undone.
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertEquals(0, changedPixels(original, drawView.getOriginalBitmap()));
        assertFalse(undo.isEnabled());

        // A wide hard restore stroke clears what an erase stroke blurred.
        SeekBar size = root.findViewById(R.id.skb_blur_canvas_size);
        // A down and up with no move at size 20 still leaves an erase stroke that changes pixels.
        size.setProgress(20);
        touch(drawView, MotionEvent.ACTION_DOWN, 0, y);
        touch(drawView, MotionEvent.ACTION_UP, drawView.getWidth(), y);
        assertTrue(changedPixels(original, drawView.getOriginalBitmap()) > 0);
        // In restore mode a size-80, fully hard stroke along the same line brings every pixel back
        // to the original.
        root.findViewById(R.id.btn_blur_canvas_restore).performClick();
        size.setProgress(80);
        ((SeekBar) root.findViewById(R.id.skb_blur_canvas_hardness)).setProgress(100);
        touch(drawView, MotionEvent.ACTION_DOWN, 0, y);
        touch(drawView, MotionEvent.ACTION_UP, drawView.getWidth(), y);
        assertEquals(0, changedPixels(original, drawView.getOriginalBitmap()));

        // Save hands the bitmap to onSave; back reports false, while closeEditor reports true.
        root.findViewById(R.id.btnSave).performClick();
        assertNotNull(saved[0]);
        root.findViewById(R.id.btnBack).performClick();
        assertEquals(Boolean.FALSE, closed[0]);
        fragment.closeEditor();
        assertEquals(Boolean.TRUE, closed[0]);
    }

    @Test
    public void blurBrushSettingsPersistAndTheToggleBroadcasts() {
        final Boolean[] toggled = new Boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the isToggle extra of the toggle broadcast.
                toggled[0] = intent.getBooleanExtra("isToggle", false);
            }
        }, new IntentFilter("toggle-broadcastintent"));
        BlurEraserFragment fragment = BlurEraserFragment.newInstance("blur");
        fragment.setBitmap(solid(40, 40, Color.GRAY));
        show(fragment);

        ((SeekBar) fragment.getView().findViewById(R.id.skb_blur_canvas_size)).setProgress(30);
        // The size is written to the "setting" preferences as soon as the bar changes.
        assertEquals(30, activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("size", 0));
        fragment.getView().findViewById(R.id.btn_toggle).performClick();
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // receiver sees the broadcast.
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, toggled[0]);
    }

    /**
     * Compares pixel by pixel over a's size, so b must be at least as large as a.
     */
    private static int changedPixels(Bitmap a, Bitmap b) {
        int changed = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    @Test
    public void overlayFilterListsApplyWhenShown() {
        final Bitmap[] result = new Bitmap[1];
        FilterEditorFragment fragment = new FilterEditorFragment();
        // A black source keeps the photo from tinting the light, so the centre pixel shows the
        // light's own colour.
        fragment.setSourceBitmap(solid(96, 96, Color.BLACK));
        fragment.setResultListener(bitmap -> result[0] = bitmap);
        show(fragment);

        // The first visit of the light list applies its first light.
        fragment.onButtonClick(R.id.button_light);
        // The first visit to the light list applies its first light, and the editor reports the
        // result through the listener.
        waitUntil(() -> result[0] != null);
        assertEquals(0xFFFFEB3B, result[0].getPixel(48, 48));

        // The transparency fades the light out.
        result[0] = null;
        // With an alpha of 0 the light is faded out and only the black source is left.
        fragment.setFilterAlpha(0);
        waitUntil(() -> result[0] != null);
        assertEquals(Color.BLACK, result[0].getPixel(48, 48));
        fragment.setFilterAlpha(255);
        // The wait is on the pixel, because result[0] may be replaced more than once before the
        // light is back.
        waitUntil(() -> result[0].getPixel(48, 48) == 0xFFFFEB3B);

        // A texture tap applies it too (texture 1 is screened over the lit photo).
        result[0] = null;
        fragment.onButtonClick(R.id.button_texture);
        RecyclerView textures = fragment.getView().findViewById(R.id.texture_RecyclerView);
        // The RecyclerView creates its children only after measure and layout, so this gives it a
        // size first; child 1 is the second texture.
        textures.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        textures.layout(0, 0, 600, 100);
        textures.getChildAt(1).performClick();
        waitUntil(() -> result[0] != null);
        assertEquals(1, fragment.effectParams.textureIndex);
        // Tapping texture 1 sets both textureIndex and overlayIndex to 1, and the centre pixel no
        // longer shows the plain light.
        assertEquals(1, fragment.effectParams.overlayIndex);
        assertTrue(result[0].getPixel(48, 48) != 0xFFFFEB3B);

        // The effect pages share the last control page.
        fragment.showPage(4);
        // Page 4 shows control child 4, the shared last control page.
        assertEquals(4, ((ViewFlipper) fragment.getView().findViewById(R.id.control_container)).getDisplayedChild());
    }

}
