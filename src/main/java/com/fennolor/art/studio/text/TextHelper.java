/*
 * Keeps the texts over the photo as TextDecorView children of one container, and opens
 * TextEditorFragment in a separate container to create or change them. The public methods first
 * call attach, which records the activity and both containers, and later callbacks depend on them.
 * editedView links an open editor to the text it changes, and stays null for a new text. saveState
 * writes each text's content, size, colour, font and matrix to a Bundle, and restoreState rebuilds
 * the views from it.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cas.car.photo.frames.R;

import com.fennolor.art.studio.sticker.StickerHelper;

import java.util.ArrayList;

/**
 * Adds, edits, saves and draws the texts over the photo. The editor opens in a container as
 * TextEditorFragment; OK puts the text into the decoration container.
 */
public class TextHelper implements TextEditorFragment.Listener {
    /**
     * The key of the list of per-text Bundles in the saved state.
     */
    private static final String STATE_TEXTS = "text_views";

    private FragmentActivity host;
    private FrameLayout container;
    private int editorContainerId;
    /**
     * The text the open editor is changing, or null for a new text; closing the editor clears it.
     */
    private TextDecorView editedView;

    /** Adds a text view for textData; x of -1 centres it across the screen, y is its top. */
    public void addText(FragmentActivity host, FrameLayout container, TextData textData, int containerId, float x, float y) {
        attach(host, container, containerId);
        if (x == -1) {
            // For example, on a screen 1080 wide with a text 300 wide, x becomes 390.
            x = (host.getResources().getDisplayMetrics().widthPixels - textData.getBounds().width()) / 2;
        }
        textData.getMatrix().setTranslate(x, y);
        addView(textData);
    }

    /** Opens the editor for a new text. */
    public void showTextEditor(FragmentActivity host, FrameLayout container, int containerId) {
        attach(host, container, containerId);
        // Clears editedView, so that OK adds a new text rather than changing the last one edited.
        editedView = null;
        openEditor("");
    }

    /** Closes an open editor, without keeping its text; false when none was open. */
    public boolean isTextEditing(FragmentActivity host) {
        return closeTextEditor(host);
    }

    public boolean closeTextEditor(FragmentActivity host) {
        Fragment editor = host.getSupportFragmentManager().findFragmentByTag(TextEditorFragment.TAG);
        if (editor == null || !editor.isAdded()) {
            return false;
        }
        // Allows state loss, so the editor can be closed even after the activity has saved its
        // state.
        host.getSupportFragmentManager().beginTransaction().remove(editor).commitAllowingStateLoss();
        editedView = null;
        return true;
    }

    /** Deselects a selected text; false when no text was selected. */
    public static boolean hasTextViews(FrameLayout container) {
        // Stops at the first selected text, so any other selected texts stay selected.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextDecorView && ((TextDecorView) child).isViewSelected()) {
                ((TextDecorView) child).setViewSelected(false);
                return true;
            }
        }
        return false;
    }

    /** After a recreate: reconnects an editor the system restored to this helper and container. */
    public void restoreViews(FragmentActivity host, FrameLayout container, int containerId) {
        attach(host, container, containerId);
        Fragment editor = host.getSupportFragmentManager().findFragmentByTag(TextEditorFragment.TAG);
        // The instanceof check also covers a missing editor, since instanceof is false for null.
        if (editor instanceof TextEditorFragment) {
            ((TextEditorFragment) editor).setListener(this);
        }
    }

    /** Adds back the texts that saveState kept. */
    public void restoreState(FragmentActivity host, Bundle state, FrameLayout container, int containerId, Object extra) {
        attach(host, container, containerId);
        // Null when the Bundle was not written by saveState, and then nothing is added.
        ArrayList<Bundle> texts = state.getParcelableArrayList(STATE_TEXTS);
        if (texts == null) {
            return;
        }
        for (Bundle saved : texts) {
            TextData textData = new TextData(saved.getFloat("size"));
            // A null font means the default typeface was in use.
            if (saved.getString("font") != null) {
                textData.setFont(saved.getString("font"), host);
            }
            textData.text = saved.getString("text");
            textData.paint.setColor(saved.getInt("color"));
            Matrix matrix = new Matrix();
            // The nine values saveState wrote, in the order used by Matrix.getValues.
            matrix.setValues(saved.getFloatArray("matrix"));
            textData.getMatrix().set(matrix);
            addView(textData);
        }
    }

    public void saveState(Bundle state, FrameLayout container, Object extra) {
        ArrayList<Bundle> texts = new ArrayList<>();
        // A null container saves an empty list.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextDecorView) {
                TextData textData = ((TextDecorView) container.getChildAt(i)).getTextData();
                Bundle saved = new Bundle();
                saved.putString("text", textData.text);
                saved.putFloat("size", textData.paint.getTextSize());
                saved.putInt("color", textData.paint.getColor());
                saved.putString("font", textData.getFontPath());
                float[] values = new float[9];
                textData.getMatrix().getValues(values);
                saved.putFloatArray("matrix", values);
                texts.add(saved);
            }
        }
        state.putParcelableArrayList(STATE_TEXTS, texts);
    }

    /** Draws the text in its own coordinates: each line outlined in black under its fill. */
    public static void drawText(Canvas canvas, TextData textData, int screenWidth) {
        // Copies the fill paint, so the outline keeps the same size and typeface.
        Paint outline = new Paint(textData.paint);
        outline.setStyle(Paint.Style.STROKE);
        // Scales with the screen width: 1080 gives 3 pixels, and below 360 it stays at 1.
        outline.setStrokeWidth(Math.max(1f, screenWidth / 360f));
        outline.setColor(Color.BLACK);
        // ascent() is negative, so the first baseline goes just below the top, and the text's top
        // edge sits at y 0, as in TextData.getBounds.
        float baseline = -textData.paint.ascent();
        for (String line : textData.getLines()) {
            canvas.drawText(line, 0, baseline, outline);
            canvas.drawText(line, 0, baseline, textData.paint);
            baseline += textData.getLineHeight();
        }
    }

    @Override
    public void onTextDone(String text) {
        // Read before closing, because closeTextEditor clears editedView.
        TextDecorView edited = editedView;
        closeTextEditor(host);
        // Empty text adds nothing, and an edited text keeps its old text.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (edited != null) {
            edited.getTextData().text = text;
            edited.invalidate();
        } else {
            TextData textData = new TextData(host.getResources().getDimension(R.dimen.text_editor_size));
            textData.text = text;
            addView(textData);
        }
    }

    @Override
    public void onTextCancelled() {
        closeTextEditor(host);
    }

    private void attach(FragmentActivity host, FrameLayout container, int containerId) {
        this.host = host;
        this.container = container;
        this.editorContainerId = containerId;
    }

    /**
     * Replace keeps at most one editor in the editor container.
     */
    private void openEditor(String text) {
        TextEditorFragment editor = TextEditorFragment.newInstance(text);
        editor.setListener(this);
        host.getSupportFragmentManager().beginTransaction()
                .replace(editorContainerId, editor, TextEditorFragment.TAG).commitAllowingStateLoss();
    }

    private void addView(TextData textData) {
        Context context = container.getContext();
        TextDecorView view = new TextDecorView(context, textData, icon(context, R.drawable.remove_text), icon(context, R.drawable.scale_text));
        // The listener comes from StickerHelper and works on the whole container.
        view.setTextAndStickerSelectedListner(StickerHelper.createSelectListener(container));
        view.setOnEditListener(new TextDecorView.OnEditListener() {
            @Override
            public void onEdit(TextDecorView textView) {
                // Recorded before the editor opens, so OK changes this text rather than adding a
                // new one.
                editedView = textView;
                openEditor(textView.getTextData().text);
            }
        });
        // Fills the container, so the view's own coordinates match the container's and the text's
        // matrix places it within it.
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static Bitmap icon(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
