/*
 * Shows one TextData as a decoration: its bounds and drawing come from the data in the text's own
 * coordinates, and the data's matrix holds where it sits. A tap while selected goes to the edit
 * listener, which TextHelper sets to open the editor.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A text over the photo, moved like a sticker. A tap on it while selected edits its text.
 */
public class TextDecorView extends DecorView {
    /**
     * Shared with TextHelper, which changes its text in place after an edit and then invalidates
     * this view.
     */
    private final TextData textData;
    /**
     * Stays null until set; a tap while selected then does nothing.
     */
    private OnEditListener editListener;

    interface OnEditListener {
        void onEdit(TextDecorView view);
    }

    public TextDecorView(Context context, TextData textData, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context, removeIcon, scaleIcon);
        this.textData = textData;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorData getData() {
        return textData;
    }

    void setOnEditListener(OnEditListener listener) {
        editListener = listener;
    }

    @Override
    protected RectF getContentBounds() {
        return textData.getBounds();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The view's width is passed as the screen width, which sets the outline thickness;
        // TextHelper adds these views to fill their container.
        TextHelper.drawText(canvas, textData, getWidth());
    }

    @Override
    protected void placeInitially(int width, int height) {
        RectF bounds = textData.getBounds();
        // Centres the text block in the given size, e.g. 1080 by 1920 with bounds of 400 by 100
        // gives a translation of (340, 910).
        textData.getMatrix().setTranslate((width - bounds.width()) / 2, (height - bounds.height()) / 2);
    }

    @Override
    protected void onTapWhenSelected() {
        if (editListener != null) {
            editListener.onEdit(this);
        }
    }
}
