/*
 * Draws a sticker bitmap through its decoration matrix and adds an edit mode on top of the
 * selection handling it inherits. When it leaves the window other than by removal, it hands itself
 * to StickerHelper. The constructor fixes the bitmap's offset so its centre sits at the origin,
 * and placeInitially later scales and centres it once the view has a size. Edit mode starts
 * through onTapWhenSelected and ends only when the view is deselected, and the edit listener is
 * told of each change.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fennolor.art.studio.text.DecorData;
import com.fennolor.art.studio.text.DecorView;

/**
 * A sticker over the photo. A tap on it while selected enters edit mode; deselecting it then
 * leaves edit mode.
 */
public class StickerView extends DecorView {
    public Bitmap bitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData data;
    private final int resId;
    private final String path;
    private StickerEditListener editListener;
    private boolean editing;
    private boolean removedByUser;

    public interface StickerEditListener {
        void onEditStart(StickerView stickerView);

        void onEditEnd(StickerView stickerView);
    }

    /** data may be null for a new sticker; resId or path tell where the bitmap came from. */
    public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context, removeIcon, scaleIcon);
        this.bitmap = bitmap;
        // The offsets are recomputed from this bitmap even when data is passed in, so a 200x100
        // bitmap always gets left -100 and top -50.
        this.data = data != null ? data : new StickerData();
        this.data.left = -bitmap.getWidth() / 2f;
        this.data.top = -bitmap.getHeight() / 2f;
        this.resId = resId;
        this.path = path;
    }

    public StickerData getStickerData() {
        return data;
    }

    @Override
    public DecorData getData() {
        return data;
    }

    public int getResId() {
        return resId;
    }

    public String getPath() {
        return path;
    }

    public void setBitmapAlpha(int alpha) {
        // The alpha is held by the paint, which is how getBitmapAlpha reads it back for
        // StickerHelper to keep.
        paint.setAlpha(alpha);
        invalidate();
    }

    public int getBitmapAlpha() {
        return paint.getAlpha();
    }

    public void setStickerViewEditModeListener(StickerEditListener listener) {
        editListener = listener;
    }

    @Override
    public void setViewSelected(boolean selected) {
        super.setViewSelected(selected);
        // Only a deselect while editing ends edit mode. Because remove deselects first, a sticker
        // removed while in edit mode still reports onEditEnd.
        if (!selected && editing) {
            editing = false;
            if (editListener != null) {
                editListener.onEditEnd(this);
            }
        }
    }

    @Override
    protected void onTapWhenSelected() {
        // Without an edit listener a tap never enters edit mode, and a second tap while editing
        // does nothing.
        if (!editing && editListener != null) {
            editing = true;
            editListener.onEditStart(this);
        }
    }

    @Override
    public void remove() {
        // The flag must be set before super.remove() detaches the view, or onDetachedFromWindow
        // would keep a sticker the user deleted.
        removedByUser = true;
        setViewSelected(false);
        super.remove();
    }

    @Override
    protected RectF getContentBounds() {
        return new RectF(data.left, data.top, data.left + bitmap.getWidth(), data.top + bitmap.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(bitmap, data.left, data.top, paint);
    }

    /** Centred in the view, a third of its width at most. */
    @Override
    protected void placeInitially(int width, int height) {
        // Stickers are only shrunk, never enlarged. For example, a 900 px wide view and a 600 px
        // bitmap give min(1, 300/600) = 0.5, while a 200 px bitmap keeps scale 1.
        float scale = Math.min(1f, width / 3f / bitmap.getWidth());
        data.getMatrix().setScale(scale, scale);
        // Translating after the scale moves the origin, and with it the bitmap's centre, to the
        // view's centre.
        data.getMatrix().postTranslate(width / 2f, height / 2f);
    }

    /** Leaving the window for any reason but removal keeps the sticker for a recreated editor. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!removedByUser) {
            StickerHelper.keep(getContext(), this);
        }
    }
}
