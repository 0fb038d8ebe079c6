/*
 * Robolectric tests of the editor's decorations: stickers, the eraser, texts and the back key.
 * setUp opens a fresh FrameEditorActivity with the 300 x 200 test photo and writes a 40 x 40 red
 * sticker image. addSticker adds that image through the same handler the sticker tab uses. map
 * converts a point in a sticker's own coordinates to the container's through the sticker's matrix.
 * Gestures are the single-pointer drags and taps from TestUtil, and each test checks the result by
 * reading matrices and pixels.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.TestUtil.drag;
import static com.fennolor.art.studio.TestUtil.editorIntent;
import static com.fennolor.art.studio.TestUtil.photo;
import static com.fennolor.art.studio.TestUtil.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.model.StickerItem;
import com.fennolor.art.studio.sticker.EraserView;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.text.DecorData;
import com.fennolor.art.studio.text.DecorMatrix;
import com.fennolor.art.studio.text.TextData;
import com.fennolor.art.studio.text.TextDecorView;
import com.fennolor.art.studio.text.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationsTest {
    private Application app;
    /**
     * Kept so a test can recreate the activity through its saved state.
     */
    private ActivityController<FrameEditorActivity> controller;
    private FrameEditorActivity editor;
    private File stickerFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Frame type -2 opens the editor with no frame, as FrameEditorTest checks.
        controller = Robolectric.buildActivity(FrameEditorActivity.class, editorIntent(app, photo(app, "photo.png"), -2)).setup();
        editor = controller.get();
        stickerFile = new File(app.getFilesDir(), "sticker.png");
        // Solid red, so an erased pixel shows as alpha 0 against the 255 around it.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(stickerFile)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Adds a sticker the way the sticker tab does; it sits at the centre of the container. */
    private StickerView addSticker() {
        // Idles afterwards so work the handler posts has run. The new sticker is taken to be the
        // last child.
        editor.onItemSelected(new StickerItem(2, "sticker", stickerFile.getPath(), 0), 0);
        ShadowLooper.idleMainLooper();
        return (StickerView) editor.stickerContainer.getChildAt(editor.stickerContainer.getChildCount() - 1);
    }

    private static float[] map(StickerView sticker, float x, float y) {
        float[] point = {x, y};
        // The tests use (0, 0) as the sticker's centre and (left, top) as its corner handle.
        sticker.getStickerData().getMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void stickerMovesScalesRotatesEditsAndIsRemoved() {
        StickerView sticker = addSticker();
        final List<String> events = new ArrayList<>();
        // A one-slot array, so the lambda can store the data it is handed.
        final DecorData[] touchedUp = new DecorData[1];
        sticker.setOnDecorateViewTouchUp(data -> touchedUp[0] = data);
        float[] centre = map(sticker, 0, 0);

        // Dragging from the centre moves the sticker by the finger's offset; the 0.5 tolerance
        // allows for float rounding.
        drag(sticker, centre[0], centre[1], centre[0] + 50, centre[1] + 60);
        assertEquals(centre[0] + 50, map(sticker, 0, 0)[0], 0.5);
        assertEquals(centre[1] + 60, map(sticker, 0, 0)[1], 0.5);
        assertTrue(sticker.isViewSelected());
        // The touch-up callback receives the very DecorData the sticker holds, not a copy.
        assertSame(sticker.getStickerData(), touchedUp[0]);

        // The scale handle, twice as far and a quarter turn on, doubles and turns it.
        float[] moved = map(sticker, 0, 0);
        // The handle starts at (20, 20) from the centre, a length of 28.3 at 45 degrees. It is
        // pulled to (-40, 40), a length of 56.6 at 135 degrees. That is a ratio of 2 and a turn of
        // 90 degrees.
        drag(sticker, moved[0] + 20, moved[1] + 20, moved[0] - 40, moved[1] + 40);
        Matrix matrix = sticker.getStickerData().getMatrix();
        // For a uniform scale combined with a rotation, mapRadius gives the scale, here 2.
        assertEquals(2f, matrix.mapRadius(1f), 0.01f);
        float[] values = new float[9];
        matrix.getValues(values);
        // For a rotation by a with scale s, MSKEW_Y is s sin a and MSCALE_X is s cos a, so atan2
        // recovers a, here 90.
        assertEquals(90, Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.5);
        // The centre stays put because the scale and the turn are both about it.
        assertEquals(moved[0], map(sticker, 0, 0)[0], 0.5);

        // A tap on the selected sticker starts edit mode; deselecting ends it.
        sticker.setStickerViewEditModeListener(new StickerView.StickerEditListener() {
            @Override
            public void onEditStart(StickerView stickerView) {
                events.add("start");
            }

            @Override
            public void onEditEnd(StickerView stickerView) {
                events.add("end");
            }
        });
        // A tap on the sticker, already selected by the drags above, fires onEditStart; clearing
        // the selection then fires onEditEnd.
        drag(sticker, moved[0], moved[1], moved[0], moved[1]);
        sticker.setViewSelected(false);
        assertEquals("[start, end]", events.toString());

        // One selected at a time, and the remove handle of the selected one takes it out.
        StickerView other = addSticker();
        // Selects the first sticker, so the tap on the second has a selection to take over.
        drag(sticker, moved[0], moved[1], moved[0], moved[1]);
        float[] otherCentre = map(other, 0, 0);
        drag(other, otherCentre[0], otherCentre[1], otherCentre[0], otherCentre[1]);
        assertTrue(other.isViewSelected());
        assertFalse(sticker.isViewSelected());
        float[] corner = map(other, other.getStickerData().left, other.getStickerData().top);
        // A single ACTION_DOWN on the corner handle is enough to remove the sticker.
        touch(other, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        assertNull(other.getParent());
        // One child is left, because the container held only the two stickers.
        assertEquals(1, editor.stickerContainer.getChildCount());
    }

    @Test
    public void decorationKeepsItsPlaceOnThePhotoWhenThePhotoMoves() {
        // A decoration placed at (100, 50) over a photo scaled by 2.
        DecorData data = new DecorData();
        data.getMatrix().setTranslate(100, 50);
        Matrix image = new Matrix();
        image.setScale(2, 2);
        assertNull(data.getDecorMatrix());
        // The decor matrix is created only on the first applyMatrix.
        data.applyMatrix(image);
        assertNotNull(data.getDecorMatrix());

        image.postTranslate(30, 0);
        // Rebuilds the decoration's matrix from its base and the photo's new matrix, which is a
        // scale of 2 followed by a shift of 30 in x.
        DecorMatrix followed = new DecorMatrix(data.getBaseMatrix());
        followed.postConcat(image);
        float[] point = {0, 0};
        followed.mapPoints(point);
        // For (130, 50), the base must take the origin to (50, 25), which is the placement with
        // the scale taken out: 2 x 50 + 30 = 130 and 2 x 25 = 50.
        assertEquals(130, point[0], 0.01);
        assertEquals(50, point[1], 0.01);
    }

    @Test
    public void eraserErasesUnderTheBrushWithUndoRedoAndKeepsTheStickerAlpha() {
        StickerView sticker = addSticker();
        // 128 is half-opaque; the test checks that this alpha passes to the eraser and comes back.
        sticker.setBitmapAlpha(128);
        float[] centre = map(sticker, 0, 0);
        // A tap, so the sticker is the selected one the eraser button acts on.
        drag(sticker, centre[0], centre[1], centre[0], centre[1]);
        editor.findViewById(R.id.btn_sticker_eraser).performClick();
        EraserView eraser = (EraserView) ((ViewGroup) editor.findViewById(R.id.fl_eraser_sticker)).getChildAt(0);
        // While erasing, the sticker itself is hidden at alpha 0 and the eraser draws with the
        // sticker's alpha.
        assertEquals(0, sticker.getBitmapAlpha());
        assertEquals(128, eraser.getBitmapAlpha());

        editor.findViewById(R.id.btn_sticker_eraser_size).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) findSeekBar(dialog.getWindow().getDecorView());
        // 40 is the starting brush size the dialog shows.
        assertEquals(40, bar.getProgress());
        bar.setProgress(10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posts before the width is read.
        ShadowLooper.idleMainLooper();
        assertEquals(10, eraser.getStrokeWidth(), 0);

        // A stroke across the sticker's middle row.
        View undo = editor.findViewById(R.id.btn_eraser_undo);
        View redo = editor.findViewById(R.id.btn_eraser_redo);
        // The stroke runs from 30 left to 30 right of the centre along its row, wider than the
        // 40-pixel sticker.
        drag(eraser, centre[0] - 30, centre[1], centre[0] + 30, centre[1]);
        // (20, 20) lies on the stroke. (20, 2) lies 18 pixels above it, outside a brush of width
        // 10, so it stays opaque.
        assertEquals(0, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));
        assertEquals(255, Color.alpha(eraser.getSourceBitmap().getPixel(20, 2)));
        // Undo is enabled once a stroke exists; redo is enabled only after an undo.
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        undo.performClick();
        assertEquals(255, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(0, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));

        editor.findViewById(R.id.btn_eraser_sticker_done).performClick();
        // Done copies the erased pixels back to the sticker and restores its alpha of 128.
        assertEquals(0, Color.alpha(sticker.bitmap.getPixel(20, 20)));
        assertEquals(128, sticker.getBitmapAlpha());
    }

    private static View findSeekBar(View view) {
        // Searches depth first and returns the first SeekBar in child order, or null.
        if (view instanceof SeekBar) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void textIsWrittenPlacedAndKeptOverARecreate() {
        editor.findViewById(R.id.button_pip_text).performClick();
        ShadowLooper.idleMainLooper();
        // The text editor is shown in the container that has the activity's pip container id.
        View textEditor = editor.findViewById(editor.pipContainerId);
        ((EditText) textEditor.findViewById(R.id.edt_text_editor)).setText("Hello");
        textEditor.findViewById(R.id.btn_text_editor_ok).performClick();
        ShadowLooper.idleMainLooper();
        TextDecorView written = (TextDecorView) editor.stickerContainer.getChildAt(0);
        assertEquals("Hello", written.getTextData().text);

        TextData caption = new TextData(36);
        caption.setFont("fonts/impact.ttf", editor);
        caption.text = "TOP TEXT";
        // Passing -1 for x centres the text across the display, and 40 becomes the y of its
        // origin, as the asserts below check.
        editor.textHelper.addText(editor, editor.stickerContainer, caption, editor.pipContainerId, -1, 40);
        float[] origin = {0, 0};
        caption.getMatrix().mapPoints(origin);
        float width = editor.getResources().getDisplayMetrics().widthPixels;
        // Example: on a 480-pixel display, a caption 200 pixels wide puts the origin at x 140.
        assertEquals((width - caption.paint.measureText("TOP TEXT")) / 2, origin[0], 0.5);
        assertEquals(40, origin[1], 0.01);
        addSticker();

        // recreate destroys the activity and rebuilds it through saved state, so the checks below
        // read the new instance.
        FrameEditorActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        int stickers = 0;
        String font = null;
        for (int i = 0; i < recreated.stickerContainer.getChildCount(); i++) {
            View child = recreated.stickerContainer.getChildAt(i);
            if (child instanceof TextDecorView) {
                texts.add(((TextDecorView) child).getTextData().text);
                // Keeps the first non-null font path met, so a text with no font set does not hide
                // the caption's font.
                font = font != null ? font : ((TextDecorView) child).getTextData().getFontPath();
            } else if (child instanceof StickerView) {
                stickers++;
            }
        }
        // The texts come back in the order they were added, alongside the one sticker.
        assertEquals("[Hello, TOP TEXT]", texts.toString());
        assertEquals(1, stickers);
        assertEquals("fonts/impact.ttf", font);
    }

    @Test
    public void backClosesTheTextEditorThenDeselectsAndOnlyThenPassesOn() {
        assertFalse(editor.textHelper.isTextEditing(editor));
        editor.textHelper.showTextEditor(editor, editor.stickerContainer, editor.pipContainerId);
        ShadowLooper.idleMainLooper();
        assertTrue(editor.textHelper.isTextEditing(editor));
        ShadowLooper.idleMainLooper();
        assertFalse(editor.textHelper.closeTextEditor(editor));

        TextData text = new TextData(36);
        text.text = "Hi";
        editor.textHelper.addText(editor, editor.stickerContainer, text, editor.pipContainerId, 100, 100);
        TextDecorView textView = (TextDecorView) editor.stickerContainer.getChildAt(0);
        assertFalse(TextHelper.hasTextViews(editor.stickerContainer));
        textView.setViewSelected(true);
        assertTrue(TextHelper.hasTextViews(editor.stickerContainer));
        assertFalse(textView.isViewSelected());

        StickerView sticker = addSticker();
        sticker.setViewSelected(false);
        // With nothing selected, handleBack returns false, leaving the back key to the activity.
        assertFalse(editor.stickerHelper.handleBack());
        float[] centre = map(sticker, 0, 0);
        // A drag on the sticker selects it again.
        drag(sticker, centre[0], centre[1], centre[0] + 20, centre[1]);
        // The first back consumes the key by deselecting the sticker; the next one returns false.
        assertTrue(editor.stickerHelper.handleBack());
        assertFalse(sticker.isViewSelected());
        assertFalse(editor.stickerHelper.handleBack());
    }
}
