/*
 * Lets the user erase parts of a sticker's bitmap by touch, drawn over the sticker with the same
 * transform. The sticker's bitmap is left untouched. A mutable copy is rebuilt from it on every
 * redraw by replaying the kept strokes, and this is what makes undo and redo work. Touches are
 * mapped from the screen into bitmap coordinates and grow the current stroke; on lift the stroke
 * joins the stroke list and the redo stack is cleared. The listener hears the undo and redo states
 * after each committed change.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a copy of a sticker in its place and erases it with a brush: the stroke width is the
 * size, the blur radius softens the edge. Strokes can be undone and redone.
 */
public class EraserView extends View {
    private final StickerView sticker;
    private final Bitmap original;
    private final Bitmap erased;
    private final Canvas erasedCanvas;
    private final int bitmapAlpha;
    private final Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the committed strokes, oldest first; undone holds strokes taken off the end, with the
     * last one undone on top.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private Stroke current;
    private float strokeWidth = 40;
    private float blurRadius = 0;
    private UndoRedoListener listener;

    public interface UndoRedoListener {
        void onRedoEnabled();

        void onRedoDisabled();

        void onUndoEnabled();

        void onUndoDisabled();
    }

    /**
     * Each stroke keeps its own paint, so changing the size or blur later doesn't alter strokes
     * already drawn when they are replayed.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(float width, float blur) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(width);
            paint.setColor(Color.BLACK);
            // DST_OUT with opaque black clears the alpha of the copy wherever the stroke covers
            // it, leaving see-through pixels.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            if (blur > 0) {
                paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
            }
        }
    }

    /** Takes the sticker's bitmap and its opacity at this moment. */
    public EraserView(Context context, StickerView sticker) {
        super(context);
        this.sticker = sticker;
        original = sticker.bitmap;
        // The copy is ARGB_8888 and mutable so it has an alpha channel to erase and can back a
        // canvas.
        erased = original.copy(Bitmap.Config.ARGB_8888, true);
        erasedCanvas = new Canvas(erased);
        bitmapAlpha = sticker.getBitmapAlpha();
        drawPaint.setAlpha(bitmapAlpha);
    }

    public void setUndoRedoStageChangeListener(UndoRedoListener listener) {
        this.listener = listener;
    }

    /** The sticker's bitmap with the erasing so far. */
    public Bitmap getSourceBitmap() {
        // Returns the live bitmap, so later strokes change what a caller holds.
        return erased;
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int radius) {
        blurRadius = radius;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            redraw(null);
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            redraw(null);
        }
    }

    /**
     * Rebuilds the copy from scratch: it clears it, draws the original, replays the strokes, then
     * draws the stroke in progress if there is one. The listener is told only about committed
     * changes, not while a finger is moving.
     */
    private void redraw(Stroke extra) {
        erased.eraseColor(Color.TRANSPARENT);
        erasedCanvas.drawBitmap(original, 0, 0, null);
        for (Stroke stroke : strokes) {
            erasedCanvas.drawPath(stroke.path, stroke.paint);
        }
        if (extra != null) {
            erasedCanvas.drawPath(extra.path, extra.paint);
        } else if (listener != null) {
            if (strokes.isEmpty()) {
                listener.onUndoDisabled();
            } else {
                listener.onUndoEnabled();
            }
            if (undone.isEmpty()) {
                listener.onRedoDisabled();
            } else {
                listener.onRedoEnabled();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        StickerData data = sticker.getStickerData();
        canvas.save();
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(erased, data.left, data.top, drawPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        StickerData data = sticker.getStickerData();
        Matrix toBitmap = new Matrix();
        // Inverts the sticker's drawing transform (its matrix, then the left and top offset), so a
        // screen point lands on a bitmap pixel.
        data.getMatrix().invert(toBitmap);
        toBitmap.postTranslate(-data.left, -data.top);
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The brush keeps its size on screen whatever the sticker's scale.
                float scale = toBitmap.mapRadius(1f);
                // Example: a sticker shown at 2x gives an inverse radius of 0.5, so a width of 40
                // becomes 20 bitmap pixels.
                current = new Stroke(strokeWidth * scale, blurRadius * scale);
                current.path.moveTo(point[0], point[1]);
                // A path made of only a moveTo draws nothing, so this tiny segment lets a tap
                // erase a dot.
                current.path.lineTo(point[0] + 0.1f, point[1]);
                redraw(current);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(point[0], point[1]);
                    redraw(current);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(point[0], point[1]);
                    strokes.add(current);
                    // A new stroke discards the redo history.
                    undone.clear();
                    current = null;
                    redraw(null);
                }
                return true;
            default:
                return true;
        }
    }
}
