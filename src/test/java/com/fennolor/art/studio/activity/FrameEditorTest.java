/*
 * Robolectric tests that drive FrameEditorActivity through its buttons, lists, gestures, dialogs
 * and intents. setUp clears and reloads the static pack data, waiting for the load to finish off
 * the main thread. It then downloads the first sticker pack and the first frame pack, so pack
 * content can be opened. Each test starts its own editors with start, which builds the activity
 * from an intent like the home screen's and lays it out at 480 x 800. click and row then act on
 * views that layout has sized, and the assertions read the activity's fields, matrices and
 * bitmaps.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.TestUtil.drag;
import static com.fennolor.art.studio.TestUtil.editorIntent;
import static com.fennolor.art.studio.TestUtil.layout;
import static com.fennolor.art.studio.TestUtil.photo;
import static com.fennolor.art.studio.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.common.prefs.Prefs;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.sticker.EraserView;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.text.TextDecorView;
import com.fennolor.art.studio.util.DataCache;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorTest {
    private Application app;
    /**
     * The 300 x 200 red and blue test photo, written fresh for each test.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photo = photo(app, "photo.png");
        // Cleared first, so the wait below sees this load finish rather than any value already
        // there.
        DataCache.packData = null;
        DataCache.load(app);
        waitUntil(() -> DataCache.packData != null);
        // Runs after the wait, since it reads the loaded pack lists.
        DataCache.download(app, DataCache.packData.getStickerPacks().get(0), false);
        DataCache.download(app, DataCache.packData.getFramePacks().get(0), true);
    }

    /** Starts the editor as the home screen does, laid out at 480 x 800. */
    public static FrameEditorActivity start(Intent intent) {
        // setup runs create, start and resume; layout then gives the views their sizes.
        FrameEditorActivity editor = Robolectric.buildActivity(FrameEditorActivity.class, intent).setup().get();
        layout(editor);
        return editor;
    }

    private FrameEditorActivity start(int frameType) {
        return start(editorIntent(app, photo, frameType));
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // lay out first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(FrameEditorActivity editor, int id) {
        editor.findViewById(id).performClick();
        // Idles and lays out again, so views the click shows get sizes and lists get rows.
        ShadowLooper.idleMainLooper();
        layout(editor);
    }

    private static float angle(FrameEditorActivity editor) {
        // The rotation of the photo's matrix, in degrees.
        return editor.editorView.getRotationAngle(editor.imageMatrix);
    }

    @Test
    public void opensThePhotoOrLeavesWhenItCannot() {
        FrameEditorActivity editor = start(-2);
        // The photo opens at its full 300-pixel width, and the editor view sits inside
        // layout_pip_main.
        assertEquals(300, editor.sourceBitmap.getWidth());
        assertEquals(editor.findViewById(R.id.layout_pip_main), editor.editorView.getParent());

        FrameEditorActivity failed = start(editorIntent(app, new File(app.getFilesDir(), "none.png"), -2));
        // A missing file makes the editor finish and show the loading error toast.
        assertTrue(failed.isFinishing());
        assertEquals(app.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesOpenAsTheTypeSaysCentreThePhotoAndThePickerChangesThem() {
        // Type -1 opens with a frame whose bitmap is 400 high.
        assertEquals(400, start(-1).frameBitmap.getHeight());
        FrameEditorActivity framed = start(editorIntent(app, photo, 0).putExtra("selectedPackFrame", "_default_frame")
                .putExtra("selectedFrameRes", 1));
        assertEquals(400, framed.frameBitmap.getWidth());
        // Holds two points: the photo's centre (150, 100) and the frame bitmap's centre. Each is
        // mapped in place, by the photo matrix and the frame matrix respectively.
        float[] centres = {150, 100, 200, framed.frameBitmap.getHeight() / 2f};
        framed.imageMatrix.mapPoints(centres, 0, centres, 0, 1);
        framed.frameMatrix.mapPoints(centres, 2, centres, 2, 1);
        // The two centres coincide within a pixel, so the photo is centred on the frame.
        assertEquals(centres[2], centres[0], 1);
        assertEquals(centres[3], centres[1], 1);
        // Type 2 with the Classic pack gives a frame 160 high.
        assertEquals(160, start(editorIntent(app, photo, 2).putExtra("selectedPackFrame", "Classic")).frameBitmap.getHeight());
        FrameEditorActivity noFrame = start(-2);
        // Type -2 opens without a frame: the index is -1, there is no bitmap, and the
        // transparent-photo panel is gone.
        assertEquals(-1, noFrame.frameIndex);
        assertNull(noFrame.frameBitmap);
        assertEquals(View.GONE, noFrame.findViewById(R.id.ll_frame_transparent_photo).getVisibility());

        FrameEditorActivity editor = start(-1);
        RecyclerView patterns = editor.findViewById(R.id.recyclerView_pattern);
        // Row 0 of the pattern list clears the frame; row 1 opens the colour list.
        row(patterns, 0).performClick();
        assertEquals(-1, editor.frameIndex);
        row(patterns, 1).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.color_container).getVisibility());
        // Lays out so the colour list has rows to click.
        layout(editor);
        row((RecyclerView) editor.findViewById(R.id.recyclerView_color), 2).performClick();
        // Colour row 2 fills the frame, and the pixel at (5, 5) is checked for that colour.
        assertEquals(0xFFE91E63, editor.frameBitmap.getPixel(5, 5));
        click(editor, R.id.hide_color_container);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.pattern_container).getVisibility());

        click(editor, R.id.button_collage_pattern_download);
        // The download button opens the shop with is_frame_shop set.
        Intent shop = shadowOf(editor).getNextStartedActivity();
        assertTrue(shop.getBooleanExtra("is_frame_shop", false));
        // Feeding back the shop result with request code 2312 applies the Classic frame, matching
        // the 160 height seen when it is opened directly.
        editor.onActivityResult(2312, Activity.RESULT_OK, new Intent().putExtra("is_use_sticker", "Classic"));
        assertEquals(160, editor.frameBitmap.getHeight());
    }

    /** Two fingers, the second turned by degrees about the first. */
    private static void turn(View view, float degrees) {
        long now = SystemClock.uptimeMillis();
        double radians = Math.toRadians(degrees);
        // The moved second finger stays 100 pixels from the first, at the given angle; for 88
        // degrees that is about (303.5, 499.9).
        float[][] moves = {{300, 400}, {300 + (float) (100 * Math.cos(radians)), 400 + (float) (100 * Math.sin(radians))}};
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
        }
        // The pointer-down action carries pointer index 1 in its index bits, telling the view
        // which pointer went down.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE};
        // At the second touch-down the fingers lie level at (300, 400) and (400, 400), a line
        // angle of 0; the move then turns the second finger.
        float[][][] points = {{{300, 400}, {400, 400}}, moves};
        // The first finger's ACTION_DOWN opens the gesture before the two-pointer events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0));
        for (int step = 0; step < 2; step++) {
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = points[step][i][0];
                coords[i].y = points[step][i][1];
            }
            // Two pointers, with meta state, button state, device id, edge flags, source and flags
            // all 0 and both precisions 1. The gesture is left without an up event.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step, actions[step], 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void canvasDragsAndSnapsATwoFingerTurnToRightAngles() {
        FrameEditorActivity editor = start(-1);
        float[] before = new float[9];
        editor.imageMatrix.getValues(before);
        // Drags from the middle of the image rect so the touch lands on the photo.
        float x = editor.editorView.imageRect.centerX();
        float y = editor.editorView.imageRect.centerY();
        drag(editor.editorView, x, y, x + 10, y + 5);
        float[] after = new float[9];
        editor.imageMatrix.getValues(after);
        // Index 2 is MTRANS_X, so a 10-pixel drag moves the photo 10 pixels.
        assertEquals(before[2] + 10, after[2], 0.01);

        turn(editor.editorView, 88);
        // An 88-degree turn, clockwise on screen, snaps to the nearest right angle and reads back
        // as -90, opposite in sign.
        assertEquals(-90, angle(editor), 0.01);
        // The stored angle is cleared and the transform reapplied before each next turn, so every
        // turn starts from the same state the asserted angles assume.
        editor.editorView.rotationAngle = 0;
        editor.editorView.transformImage(0);
        turn(editor.editorView, -88);
        assertEquals(90, angle(editor), 0.01);
        editor.editorView.rotationAngle = 0;
        editor.editorView.transformImage(0);
        turn(editor.editorView, -178);
        // A -178 turn snaps to a half turn, which may read as 180 or -180, so only the size is
        // checked.
        assertEquals(180, Math.abs(angle(editor)), 0.01);
    }

    @Test
    public void toolsTurnAndFlipBlendSetsOpacityAndBlurBlursThePhoto() {
        FrameEditorActivity editor = start(-1);
        click(editor, R.id.button_pip_layout);
        // The layout tool shows flipper page 2 and marks its button with the red_main background.
        assertEquals(2, editor.pipViewFlipper.getDisplayedChild());
        assertEquals(editor.getColor(R.color.red_main), ((ColorDrawable) editor.findViewById(R.id.button_pip_layout).getBackground()).getColor());
        click(editor, R.id.button_straighten_rotate_right);
        // Rotate right turns the photo -90 degrees, in the terms of getRotationAngle.
        assertEquals(-90, angle(editor), 0.01);
        click(editor, R.id.button_straighten_flip_horizontal);
        float[] values = new float[9];
        editor.imageMatrix.getValues(values);
        // After -90 degrees, MSKEW_X is 1 and MSKEW_Y is -1. A mirror negates one row or one
        // column of the matrix, which leaves them with the same sign, either -1 and -1 or 1 and 1.
        assertEquals(Math.signum(values[Matrix.MSKEW_X]), Math.signum(values[Matrix.MSKEW_Y]), 0);
        click(editor, R.id.nocrop_center);
        // Centre resets the turn to 0.
        assertEquals(0, angle(editor), 0.01);

        click(editor, R.id.button_pip_blender);
        ((SeekBar) editor.findViewById(R.id.skb_pip_foreground)).setProgress(100);
        ((SeekBar) editor.findViewById(R.id.skb_pip_background)).setProgress(50);
        // Slider progress passes straight through as paint alpha.
        assertEquals(100, editor.editorView.bitmapPaint.getAlpha());
        assertEquals(50, editor.editorView.backgroundPaint.getAlpha());

        // Blur at 10: the pixel at (150, 100), on the red and blue border, changes, while (10,
        // 100), deep in the red, stays as it was.
        editor.editorView.applyFilter(10);
        assertNotEquals(editor.sourceBitmap.getPixel(150, 100), editor.editedBitmap.getPixel(150, 100));
        assertEquals(editor.sourceBitmap.getPixel(10, 100), editor.editedBitmap.getPixel(10, 100));
    }

    private static void assertNotEquals(int unexpected, int actual) {
        // Compares the two ints directly.
        assertTrue(unexpected != actual);
    }

    @Test
    public void overlayCropAdjustAndBlurBrushApplyFromTheirButtons() {
        FrameEditorActivity editor = start(-2);
        // With no frame, the overlay button is shown.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_frame_overlay).getVisibility());
        click(editor, R.id.button_frame_overlay);
        row((RecyclerView) editor.findViewById(R.id.rcv_frame_overlay_list), 1).performClick();
        // The overlay is applied off the main thread, and waitUntil polls until the edited bitmap
        // exists. Screen blending gives 1 - (1 - a)(1 - b) per channel. Over red (FF, 00, 00) at x
        // 149, the overlay's 0xFFEB3B therefore becomes FF, EB, 3B, which the OR with RED leaves
        // unchanged.
        waitUntil(() -> editor.editedBitmap != null);
        // A light screened over red and blue.
        assertEquals(0xFFFFEB3B | Color.RED, editor.editedBitmap.getPixel(150 - 1, 100));

        click(editor, R.id.button_pip_crop);
        View crop = editor.findViewById(R.id.crop_fragment_container);
        // button2 is taken as a square crop: the 300 x 200 photo comes back 200 x 200, limited by
        // its height.
        crop.findViewById(R.id.button2).performClick();
        crop.findViewById(R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(200, editor.sourceBitmap.getWidth());
        assertEquals(200, editor.sourceBitmap.getHeight());

        click(editor, R.id.button_pip_adj);
        View adjust = editor.findViewById(R.id.pip_effect_fragment_container);
        // Picks saturation. Progress 0 then strips the colour, so after apply the pixel's red
        // equals its green.
        editor.myClickHandler(adjust.findViewById(R.id.btn_effect_saturation));
        ((SeekBar) adjust.findViewById(R.id.skb_effect_value)).setProgress(0);
        editor.myClickHandler(adjust.findViewById(R.id.btn_effect_apply));
        int pixel = editor.editedBitmap.getPixel(10, 10);
        assertEquals(Color.red(pixel), Color.green(pixel));
        Bitmap adjusted = editor.editedBitmap;
        click(editor, R.id.button_pip_adj);
        editor.myClickHandler(adjust.findViewById(R.id.btn_effect_cancel));
        ShadowLooper.idleMainLooper();
        assertFalse(editor.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT").isVisible());
        // Cancel hides the full fragment and leaves the edited bitmap as the adjustment left it.
        assertEquals(adjusted, editor.editedBitmap);

        click(editor, R.id.button_pip_blur);
        View blur = editor.findViewById(R.id.blur_fragment_container);
        blur.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Saving the blur makes the source as wide as the display and empties the blur container.
        assertEquals(editor.getResources().getDisplayMetrics().widthPixels, editor.sourceBitmap.getWidth());
        assertEquals(0, ((ViewGroup) blur).getChildCount());
    }

    private static List<StickerView> stickers(FrameEditorActivity editor) {
        // Only StickerView children count; texts in the same container are skipped.
        List<StickerView> stickers = new ArrayList<>();
        for (int i = 0; i < editor.stickerContainer.getChildCount(); i++) {
            if (editor.stickerContainer.getChildAt(i) instanceof StickerView) {
                stickers.add((StickerView) editor.stickerContainer.getChildAt(i));
            }
        }
        return stickers;
    }

    @Test
    public void stickersComeFromTheirPackTabAndEditMode() {
        // Opening with the Emoji sticker pack at position 1 adds one sticker and shows flipper
        // page 3, the sticker tab.
        FrameEditorActivity editor = start(editorIntent(app, photo, -1).putExtra("selectedSticker", "Emoji").putExtra("selectedStickerPos", 1));
        assertEquals(1, stickers(editor).size());
        assertEquals(3, editor.pipViewFlipper.getDisplayedChild());
        row((RecyclerView) editor.findViewById(R.id.rcv_fragment_sticker_shop_stickers), 0).performClick();
        // The row tap appends the second sticker at index 1.
        StickerView sticker = stickers(editor).get(1);
        // Lays out so the new sticker has a size before it is touched.
        layout(editor);

        // A tap on the selected sticker opens edit mode: erase, then opacity.
        float[] centre = {0, 0};
        sticker.getStickerData().getMatrix().mapPoints(centre);
        // A tap on the newest sticker, which is already selected, opens the edit panel.
        drag(sticker, centre[0], centre[1], centre[0], centre[1]);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.fl_sticker_edit).getVisibility());
        click(editor, R.id.btn_sticker_eraser);
        assertTrue(((ViewGroup) editor.findViewById(R.id.fl_eraser_sticker)).getChildAt(0) instanceof EraserView);
        // The eraser takes over the sticker's display, hiding it at alpha 0 until done restores
        // 255.
        assertEquals(0, sticker.getBitmapAlpha());
        click(editor, R.id.btn_eraser_sticker_done);
        assertEquals(255, sticker.getBitmapAlpha());
        click(editor, R.id.btn_sticker_transparent);
        ((SeekBar) editor.findViewById(R.id.seekbar_sticker_opacity)).setProgress(120);
        // Opacity progress 120 becomes the sticker's alpha.
        assertEquals(120, sticker.getBitmapAlpha());

        click(editor, R.id.rlt_fragment_sticker_shop);
        // The shop link on the sticker tab opens the shop with is_frame_shop false.
        assertFalse(shadowOf(editor).getNextStartedActivity().getBooleanExtra("is_frame_shop", true));
    }

    @Test
    public void backDeselectsANewStickerBeforeAskingAndTheStickerTabShowsItsTutorial() {
        // Resets the stored flag so the sticker tab's tutorial will show.
        Prefs.setStickerTutorialShown(app, false);
        FrameEditorActivity editor = start(editorIntent(app, photo, -1).putExtra("selectedSticker", "Emoji").putExtra("selectedStickerPos", 1));
        // The first two back presses only deselect the opened sticker and show no dialog; the
        // third asks to discard.
        editor.onBackPressed();
        editor.onBackPressed();
        assertFalse(stickers(editor).get(0).isViewSelected());
        assertNull(ShadowDialog.getLatestDialog());
        editor.onBackPressed();
        assertNotNull(ShadowDialog.getLatestDialog());

        click(editor, R.id.button_pip_sticker);
        // The tutorial appears after a delay; 1100 ms of looper time lets it run and set the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Prefs.isStickerTutorialShown(app));
    }

    @Test
    public void memeModeAddsTheTrollOrTheImpactCaptions() throws Exception {
        // Writes a 20 x 20 image where meme mode looks for troll1.png.
        File troll = Meme.storageFile(app, false, "troll1.png");
        troll.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(troll)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FrameEditorActivity trollEditor = start(editorIntent(app, photo, -1).putExtra("meme", true)
                .putExtra("selectedSticker", "Troll").putExtra("name", "troll1.png"));
        // The troll sticker is loaded from that file, hence its 20-pixel width.
        assertEquals(20, stickers(trollEditor).get(0).bitmap.getWidth());

        FrameEditorActivity meme = start(editorIntent(app, photo, -1).putExtra("meme", true));
        List<String> captions = new ArrayList<>();
        // Every child is cast to TextDecorView, because a plain meme holds only its two captions.
        for (int i = 0; i < meme.stickerContainer.getChildCount(); i++) {
            captions.add(((TextDecorView) meme.stickerContainer.getChildAt(i)).getTextData().text);
            assertEquals("fonts/impact.ttf", ((TextDecorView) meme.stickerContainer.getChildAt(i)).getTextData().getFontPath());
        }
        assertEquals("[TOP TEXT, BOTTOM TEXT]", captions.toString());
        // button_pip is hidden in meme mode.
        assertEquals(View.GONE, meme.findViewById(R.id.button_pip).getVisibility());

        click(meme, R.id.button_pip_text);
        View editor = meme.findViewById(R.id.pip_text_view_fragment_container);
        ((EditText) editor.findViewById(R.id.edt_text_editor)).setText("Mine");
        editor.findViewById(R.id.btn_text_editor_ok).performClick();
        ShadowLooper.idleMainLooper();
        // A new text joins the two captions.
        assertEquals(3, meme.stickerContainer.getChildCount());
    }

    @Test
    public void saveWritesTheImageThenOpensTheSaveScreen() {
        // Granted up front, so saving goes ahead without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FrameEditorActivity editor = start(-1);
        click(editor, R.id.button_save_pip_image);
        // The image is written in the background. peek waits without taking the intent, which the
        // next line then takes.
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent save = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        File saved = new File(save.getStringExtra("imagePath"));
        assertTrue(saved.isFile());
        // The file lands under Pictures/PhotoFrames on external storage, as a JPEG.
        assertTrue(saved.getPath().startsWith(Environment.getExternalStorageDirectory() + "/Pictures/PhotoFrames/"));
        assertTrue(saved.getName().endsWith(".jpg"));
        assertTrue(save.getBooleanExtra("is_save_image", false));
    }

    @Test
    public void saveWithoutTheStoragePermissionDoesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FrameEditorActivity editor = start(-1);
        click(editor, R.id.button_save_pip_image);
        // Clicking save without the permission requests it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request as denied.
        editor.onRequestPermissionsResult(shadowOf(editor).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // Activity.requestPermissions works by starting an activity with this action, which
        // Robolectric records. Nothing else starts after it, so the save screen never opens.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(editor).getNextStartedActivity().getAction());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void backClosesTheOpenToolThenThePageThenAsksToDiscard() {
        FrameEditorActivity editor = start(-1);
        click(editor, R.id.button_pip_adj);
        View adjust = editor.findViewById(R.id.pip_effect_fragment_container);
        editor.myClickHandler(adjust.findViewById(R.id.btn_effect_contrast));
        // The first back closes only the open contrast panel; the second hides the adjust
        // fragment.
        editor.onBackPressed();
        assertEquals(View.GONE, adjust.findViewById(R.id.ll_effect_panel).getVisibility());
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(editor.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT").isVisible());

        click(editor, R.id.button_pip_crop);
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back removes the crop fragment altogether.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        click(editor, R.id.button_pip);
        click(editor, R.id.button_pip_layout);
        editor.onBackPressed();
        // Back from the layout page returns the flipper to page 7, which lays out at height 0.
        assertEquals(7, editor.pipViewFlipper.getDisplayedChild());
        layout(editor);
        assertEquals(0, editor.pipViewFlipper.getHeight());
        editor.onBackPressed();
        // The next back asks to discard unsaved changes, and yes finishes the editor.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.discard_unsave_change), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void bannerTutorialAndARecreateThatKeepsTextsAndStickers() {
        // Reset so the tab tutorial shows on this launch.
        Prefs.setTabTutorialShown(app, false);
        // The controller is kept so the activity can be recreated.
        org.robolectric.android.controller.ActivityController<FrameEditorActivity> controller =
                Robolectric.buildActivity(FrameEditorActivity.class, editorIntent(app, photo, -1)
                        .putExtra("selectedSticker", "Emoji").putExtra("selectedStickerPos", 0)).setup();
        FrameEditorActivity editor = controller.get();
        ShadowLooper.idleMainLooper();
        // A banner view fills the sponsored slot.
        assertTrue(((ViewGroup) editor.findViewById(R.id.ll_frame_sponsored)).getChildAt(0) instanceof com.facebook.ads.AdView);
        // After 1100 ms of looper time, the tab tutorial has shown, set the flag and left a
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Prefs.isTabTutorialShown(app));
        assertNotNull(ShadowDialog.getLatestDialog());

        click(editor, R.id.button_pip_text);
        View text = editor.findViewById(R.id.pip_text_view_fragment_container);
        ((EditText) text.findViewById(R.id.edt_text_editor)).setText("Kept");
        text.findViewById(R.id.btn_text_editor_ok).performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys the activity and rebuilds it from saved state; the text and the
        // sticker must survive this.
        FrameEditorActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNotSame(editor, recreated);
        assertEquals(1, stickers(recreated).size());
        layout(recreated);
        StickerView restored = stickers(recreated).get(0);
        float[] centre = {0, 0};
        restored.getStickerData().getMatrix().mapPoints(centre);
        // Two taps on the restored sticker bring up its edit panel.
        drag(restored, centre[0], centre[1], centre[0], centre[1]);
        drag(restored, centre[0], centre[1], centre[0], centre[1]);
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.fl_sticker_edit).getVisibility());
        // The remove handle ends edit mode with the sticker.
        float[] corner = {restored.getStickerData().left, restored.getStickerData().top};
        restored.getStickerData().getMatrix().mapPoints(corner);
        // A tap on the top-left remove handle takes the sticker out and closes edit mode.
        drag(restored, corner[0], corner[1], corner[0], corner[1]);
        assertEquals(0, stickers(recreated).size());
        assertEquals(View.GONE, recreated.findViewById(R.id.fl_sticker_edit).getVisibility());
        boolean kept = false;
        for (int i = 0; i < recreated.stickerContainer.getChildCount(); i++) {
            View child = recreated.stickerContainer.getChildAt(i);
            // Any text child reading Kept marks the text as restored.
            kept |= child instanceof TextDecorView && "Kept".equals(((TextDecorView) child).getTextData().text);
        }
        assertTrue(kept);
    }
}
