package com.fennolor.art.studio.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.sticker.EraserView;
import com.fennolor.art.studio.sticker.SliderDialog;
import com.fennolor.art.studio.sticker.StickerHelper;
import com.fennolor.art.studio.sticker.StickerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationsTest {
    private static final int EDITOR_ID = 0x7f0f0001;

    /** Hosts decorations the way the frame editor does. */
    public static class Host extends FragmentActivity {
        FrameLayout decorations;
        TextHelper textHelper = new TextHelper();
        StickerHelper stickerHelper = new StickerHelper();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            decorations = new FrameLayout(this);
            FrameLayout editor = new FrameLayout(this);
            editor.setId(EDITOR_ID);
            root.addView(decorations);
            root.addView(editor);
            setContentView(root);
            if (savedInstanceState != null) {
                textHelper.restoreViews(this, decorations, EDITOR_ID);
                stickerHelper.restore(this, decorations);
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            textHelper.restoreState(this, savedInstanceState, decorations, EDITOR_ID, null);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            textHelper.saveState(outState, decorations, null);
            super.onSaveInstanceState(outState);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static StickerView addSticker(Host host, final List<String> events) {
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        StickerView sticker = new StickerView(host, solid(Color.RED), null, icon, icon, 0, null);
        sticker.setTextAndStickerSelectedListner(StickerHelper.createSelectListener(host.decorations));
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
        host.decorations.addView(sticker);
        layout(host.decorations);
        return sticker;
    }

    private static float[] center(StickerView sticker) {
        float[] point = {0, 0};
        sticker.getStickerData().getMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void stickerMovesScalesRotatesEditsAndIsRemoved() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        List<String> events = new ArrayList<>();
        StickerView sticker = addSticker(host, events);
        final DecorData[] touchedUp = new DecorData[1];
        sticker.setOnDecorateViewTouchUp(data -> touchedUp[0] = data);

        drag(sticker, 200, 200, 250, 260);
        assertEquals(250, center(sticker)[0], 0.5);
        assertEquals(260, center(sticker)[1], 0.5);
        assertTrue(sticker.isViewSelected());
        assertSame(sticker.getStickerData(), touchedUp[0]);

        // The scale handle, twice as far and a quarter turn on, doubles and turns it.
        drag(sticker, 270, 280, 210, 300);
        Matrix matrix = sticker.getStickerData().getMatrix();
        assertEquals(2f, matrix.mapRadius(1f), 0.01f);
        float[] values = new float[9];
        matrix.getValues(values);
        assertEquals(90, Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.5);
        assertEquals(250, center(sticker)[0], 0.5);

        // A tap on the selected sticker starts edit mode; deselecting ends it.
        touch(sticker, MotionEvent.ACTION_DOWN, 250, 260);
        touch(sticker, MotionEvent.ACTION_UP, 250, 260);
        sticker.setViewSelected(false);
        assertEquals("[start, end]", events.toString());

        // One selected at a time.
        StickerView other = addSticker(host, events);
        touch(sticker, MotionEvent.ACTION_DOWN, 250, 260);
        touch(sticker, MotionEvent.ACTION_UP, 250, 260);
        drag(other, 200, 200, 200, 200);
        assertTrue(other.isViewSelected());
        assertFalse(sticker.isViewSelected());

        sticker.setBitmapAlpha(100);
        assertEquals(100, sticker.paint.getAlpha());

        // The remove handle (left-top corner) takes the selected sticker out.
        float[] corner = {other.getStickerData().left, other.getStickerData().top};
        other.getStickerData().getMatrix().mapPoints(corner);
        touch(other, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        assertNull(other.getParent());
        assertEquals(1, host.decorations.getChildCount());
    }

    @Test
    public void decorationKeepsItsPlaceOnThePhotoWhenThePhotoMoves() {
        DecorData data = new DecorData();
        data.getMatrix().setTranslate(100, 50);
        Matrix image = new Matrix();
        image.setScale(2, 2);
        assertNull(data.getDecorMatrix());
        data.applyMatrix(image);
        assertNotNull(data.getDecorMatrix());

        image.postTranslate(30, 0);
        DecorMatrix followed = new DecorMatrix(data.getBaseMatrix());
        followed.postConcat(image);
        float[] point = {0, 0};
        followed.mapPoints(point);
        assertEquals(130, point[0], 0.01);
        assertEquals(50, point[1], 0.01);
    }

    @Test
    public void eraserErasesUnderTheBrushWithUndoRedoAndKeepsTheStickerAlpha() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        StickerView sticker = addSticker(host, new ArrayList<String>());
        sticker.setBitmapAlpha(128);
        EraserView eraser = new EraserView(host, sticker);
        final List<String> states = new ArrayList<>();
        eraser.setUndoRedoStageChangeListener(new EraserView.UndoRedoListener() {
            @Override
            public void onRedoEnabled() {
                states.add("redo on");
            }

            @Override
            public void onRedoDisabled() {
                states.add("redo off");
            }

            @Override
            public void onUndoEnabled() {
                states.add("undo on");
            }

            @Override
            public void onUndoDisabled() {
                states.add("undo off");
            }
        });
        sticker.setBitmapAlpha(0);
        assertEquals(128, eraser.getBitmapAlpha());
        eraser.setStrokeWidth(10);
        layout(eraser);

        // A stroke across the sticker's middle row (the sticker is centred at 200, 200).
        drag(eraser, 170, 200, 230, 200);
        assertEquals(0, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));
        assertEquals(255, Color.alpha(eraser.getSourceBitmap().getPixel(20, 2)));
        assertEquals("[undo on, redo off]", states.toString());
        eraser.undo();
        assertEquals(255, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));
        eraser.redo();
        assertEquals(0, Color.alpha(eraser.getSourceBitmap().getPixel(20, 20)));
        assertEquals("[undo on, redo off, undo off, redo on, undo on, redo off]", states.toString());

        final int[] chosen = new int[1];
        SliderDialog.show(host, SliderDialog.Type.SIZE, (int) eraser.getStrokeWidth(), value -> chosen[0] = value);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) findSeekBar(dialog.getWindow().getDecorView());
        assertEquals(10, bar.getProgress());
        bar.setProgress(35);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(35, chosen[0]);
    }

    private static View findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findSeekBar(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void textIsWrittenPlacedAndKeptOverARecreate() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.textHelper.showTextEditor(host, host.decorations, EDITOR_ID);
        ShadowLooper.idleMainLooper();
        View editor = host.findViewById(EDITOR_ID);
        ((EditText) editor.findViewById(R.id.edt_text_editor)).setText("Hello");
        editor.findViewById(R.id.btn_text_editor_ok).performClick();
        ShadowLooper.idleMainLooper();
        TextDecorView written = (TextDecorView) host.decorations.getChildAt(0);
        assertEquals("Hello", written.getTextData().text);

        TextData caption = new TextData(36);
        caption.setFont("fonts/impact.ttf", host);
        caption.text = "TOP TEXT";
        host.textHelper.addText(host, host.decorations, caption, EDITOR_ID, -1, 40);
        float[] origin = {0, 0};
        caption.getMatrix().mapPoints(origin);
        float width = host.getResources().getDisplayMetrics().widthPixels;
        assertEquals((width - caption.paint.measureText("TOP TEXT")) / 2, origin[0], 0.5);
        assertEquals(40, origin[1], 0.01);
        addSticker(host, new ArrayList<String>());

        host = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(3, host.decorations.getChildCount());
        List<String> texts = new ArrayList<>();
        int stickers = 0;
        for (int i = 0; i < host.decorations.getChildCount(); i++) {
            View child = host.decorations.getChildAt(i);
            if (child instanceof TextDecorView) {
                texts.add(((TextDecorView) child).getTextData().text);
            } else if (child instanceof StickerView) {
                stickers++;
            }
        }
        assertEquals("[Hello, TOP TEXT]", texts.toString());
        assertEquals(1, stickers);
        TextData restored = ((TextDecorView) host.decorations.getChildAt(texts.indexOf("TOP TEXT") + 1)).getTextData();
        assertEquals("fonts/impact.ttf", restored.getFontPath());
    }

    @Test
    public void backClosesTheEditorThenDeselectsAndOnlyThenPassesOn() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertFalse(host.textHelper.isTextEditing(host));
        host.textHelper.showTextEditor(host, host.decorations, EDITOR_ID);
        ShadowLooper.idleMainLooper();
        assertTrue(host.textHelper.isTextEditing(host));
        ShadowLooper.idleMainLooper();
        assertFalse(host.textHelper.closeTextEditor(host));

        TextData text = new TextData(36);
        text.text = "Hi";
        host.textHelper.addText(host, host.decorations, text, EDITOR_ID, 100, 100);
        TextDecorView textView = (TextDecorView) host.decorations.getChildAt(0);
        assertFalse(TextHelper.hasTextViews(host.decorations));
        textView.setViewSelected(true);
        assertTrue(TextHelper.hasTextViews(host.decorations));
        assertFalse(textView.isViewSelected());

        StickerView sticker = addSticker(host, new ArrayList<String>());
        assertFalse(host.stickerHelper.handleBack());
        drag(sticker, 200, 200, 200, 200);
        assertTrue(host.stickerHelper.handleBack());
        assertFalse(sticker.isViewSelected());
        assertFalse(host.stickerHelper.handleBack());
    }
}
