/*
 * Keeps a blurred copy and an alpha mask at the source photo's size and composites the three so
 * the mask chooses where the top bitmap shows. In paint mode, touches are mapped from screen to
 * bitmap pixels through the inverse of the fit and zoom matrices and drawn into the mask as a
 * Path. In zoom mode, touches pan and pinch the zoom matrix instead. Each finished stroke is kept
 * so undo can clear the mask and replay the rest. The setters change state read by the next stroke
 * or the next draw.
 */
package com.fennolor.art.studio.sticker.blur;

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
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/**
 * The blur brush canvas. Strokes paint a mask over the photo: where the mask is set the blurred
 * photo shows (mode 1), or the sharp photo over a blurred one (mode 2, inverted). Erase strokes
 * set the mask, restore strokes clear it, and each stroke can be undone.
 */
public class BlurDrawView extends View {
    /**
     * This is the blur amount used when the view is made; amount / 4 turns it into radius 2.
     */
    private static final int DEFAULT_BLUR = 10;

    public interface OnUndoStateListener {
        void onUndoStateChanged(boolean canUndo);
    }

    private Bitmap source;
    private Bitmap blurred;
    private Bitmap mask;
    /**
     * This snapshot of the mask is taken at touch down. Each move restores it and redraws the
     * whole growing path once, instead of drawing the path over itself.
     */
    private Bitmap maskBeforeStroke;
    private final Canvas maskCanvas;
    private final boolean showBrush;
    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke currentStroke;
    private final Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix viewMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnUndoStateListener undoListener;
    /**
     * These three fields are set by the host; updateMatrix rebuilds viewMatrix from them as a
     * scale followed by a translate.
     */
    private float fitScale = 1f;
    private float translateX;
    private float translateY;
    private int strokeWidth = 50;
    private int hardness = 50;
    private boolean restore;
    private boolean zoom;
    /**
     * Mode 1 shows the blurred photo where the mask is set; any other value swaps the roles of the
     * two bitmaps.
     */
    private int mode = 1;
    /**
     * A negative x hides the brush circle. It is set on each paint move and reset to -1 on up.
     */
    private float brushX = -1;
    private float brushY;
    private float lastX;
    private float lastY;

    private static class Stroke {
        final Path path = new Path();
        final boolean restore;
        final float width;
        final int hardness;

        Stroke(boolean restore, float width, int hardness) {
            this.restore = restore;
            this.width = width;
            this.hardness = hardness;
        }
    }

    /** showBrush draws the brush circle under the finger while painting. */
    public BlurDrawView(Context context, Bitmap source, boolean showBrush) {
        super(context);
        this.source = source;
        this.showBrush = showBrush;
        mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(mask);
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setColor(Color.WHITE);
        // Pinching scales about the fingers' focus. postScale composes each step with earlier zoom
        // and pan.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
        // This needs the source and the context, so it runs only after source has been assigned.
        setBlurBitmap(DEFAULT_BLUR);
    }

    public void setScale(float scale) {
        fitScale = scale;
        updateMatrix();
    }

    public void setTranslate(float dx) {
        translateX = dx;
        updateMatrix();
    }

    /** Moves the photo down by dy to centre it vertically. */
    public void setCavasMatrix(float dy) {
        translateY = dy;
        updateMatrix();
    }

    private void updateMatrix() {
        viewMatrix.reset();
        // A bitmap point (x, y) lands at (x*fitScale+translateX, y*fitScale+translateY). For
        // example, fitScale 0.5 with translateY 100 maps (200, 400) to (100, 300).
        viewMatrix.postScale(fitScale, fitScale);
        viewMatrix.postTranslate(translateX, translateY);
        invalidate();
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    /** Brush hardness 0..100: 100 paints a hard edge, lower values a softer one. */
    public void setBlurRadius(int hardness) {
        this.hardness = hardness;
    }

    /** Rebuilds the blurred photo for a blur amount of 0..100. */
    public void setBlurBitmap(int amount) {
        BlurFactor factor = new BlurFactor();
        factor.width = source.getWidth();
        factor.height = source.getHeight();
        // Integer division maps amount 0..100 to radius 0..25: 10 gives 2, 60 gives 15 and 100
        // gives 25. The min caps anything above 100 at 25.
        factor.radius = Math.min(25, amount / 4);
        // The old bitmap is recycled only after the new one is assigned, so the blurred field
        // never points at a recycled bitmap.
        Bitmap old = blurred;
        blurred = Blur.of(getContext(), source, factor);
        if (old != null) {
            old.recycle();
        }
        invalidate();
    }

    public void setStateZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setOnUndoStateListener(OnUndoStateListener listener) {
        undoListener = listener;
    }

    /**
     * Each call returns a new listener, and each of these listeners just calls undo.
     */
    public OnClickListener getOnUndoClick() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        };
    }

    /** Takes back the last stroke. */
    public void undo() {
        if (strokes.isEmpty()) {
            return;
        }
        // Strokes only add to or clear parts of the mask, so the mask cannot be stepped back
        // directly. Instead it is rebuilt from empty by replaying the remaining strokes in order.
        strokes.remove(strokes.size() - 1);
        mask.eraseColor(Color.TRANSPARENT);
        for (Stroke stroke : strokes) {
            maskCanvas.drawPath(stroke.path, strokePaint(stroke));
        }
        notifyUndoState();
        invalidate();
    }

    /** The edited photo at the size it was given. */
    public Bitmap getOriginalBitmap() {
        // This draws without the view or zoom matrix, so the result has the source's pixel size.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        compose(new Canvas(result));
        return result;
    }

    public void release() {
        // Recycled bitmaps cannot be drawn again, so the view must not draw or take strokes after
        // this.
        blurred.recycle();
        mask.recycle();
        if (maskBeforeStroke != null) {
            maskBeforeStroke.recycle();
        }
    }

    private void compose(Canvas canvas) {
        // The bottom layer is the sharp source in mode 1 and the blurred photo otherwise.
        canvas.drawBitmap(mode == 1 ? source : blurred, 0, 0, null);
        // The mask sits alone in its own layer, so SRC_IN keeps the top bitmap only where the mask
        // has alpha, scaled by that alpha. Restoring the layer then composites it over the bottom
        // bitmap.
        int layer = canvas.saveLayer(0, 0, source.getWidth(), source.getHeight(), null);
        canvas.drawBitmap(mask, 0, 0, null);
        canvas.drawBitmap(mode == 1 ? blurred : source, 0, 0, layerPaint);
        canvas.restoreToCount(layer);
    }

    private Paint strokePaint(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.width);
        // Only the alpha of this colour matters, because the mask feeds SRC_IN through its alpha;
        // black is fully opaque.
        paint.setColor(Color.BLACK);
        // Softness grows as hardness falls. Width 50 with hardness 50 gives 50*50/200 = 12.5 px of
        // blur, while hardness 100 gives 0, which means no filter and a hard edge.
        float softness = stroke.width * (100 - stroke.hardness) / 200f;
        if (softness > 0) {
            paint.setMaskFilter(new BlurMaskFilter(softness, BlurMaskFilter.Blur.NORMAL));
        }
        if (stroke.restore) {
            // CLEAR wipes the mask under a restore stroke, which brings back the bottom bitmap
            // there.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    private void notifyUndoState() {
        if (undoListener != null) {
            // The undo button is enabled exactly while at least one stroke remains.
            undoListener.onUndoStateChanged(!strokes.isEmpty());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Concatenating zoom and then view maps points through viewMatrix first and zoomMatrix
        // second, the same order as the onScreen matrix in onTouchEvent.
        canvas.save();
        canvas.concat(zoomMatrix);
        canvas.concat(viewMatrix);
        compose(canvas);
        canvas.restore();
        // The circle is drawn after restore, in screen pixels, so it keeps the size strokeWidth on
        // screen at any zoom.
        if (showBrush && brushX >= 0) {
            canvas.drawCircle(brushX, brushY, strokeWidth / 2f, brushPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In zoom mode every touch goes to zooming and panning, and none of them paints the mask.
        if (zoom) {
            scaleDetector.onTouchEvent(event);
            // One-finger moves pan by the change since the last event. lastX and lastY update on
            // every event, including down, so a pan starts from the touch point.
            if (event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        Matrix toBitmap = new Matrix();
        Matrix onScreen = new Matrix(viewMatrix);
        onScreen.postConcat(zoomMatrix);
        // The inverse takes the touch from screen to bitmap pixels. For example, with fitScale
        // 0.5, no translate and no zoom, a touch at (100, 300) maps to (200, 600).
        onScreen.invert(toBitmap);
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        switch (event.getActionMasked()) {
            // A new stroke freezes the current restore flag, hardness and width. mapRadius(1) is
            // one bitmap pixel's size on screen, so at fitScale 0.5 a 50 px brush becomes a 100 px
            // stroke in bitmap pixels.
            case MotionEvent.ACTION_DOWN:
                // The brush keeps its size on screen, whatever the zoom.
                currentStroke = new Stroke(restore, strokeWidth / onScreen.mapRadius(1f), hardness);
                currentStroke.path.moveTo(point[0], point[1]);
                if (maskBeforeStroke != null) {
                    maskBeforeStroke.recycle();
                }
                // The previous snapshot is recycled first. The new one is immutable and taken
                // before any of this stroke is drawn.
                maskBeforeStroke = mask.copy(Bitmap.Config.ARGB_8888, false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a paint-mode down there is no stroke to extend, so the event is refused.
                if (currentStroke == null) {
                    return false;
                }
                currentStroke.path.lineTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                currentStroke.path.lineTo(point[0], point[1]);
                // Only a completed stroke joins the undo list.
                strokes.add(currentStroke);
                break;
            // Other actions, such as a second pointer, change nothing and skip the mask redraw.
            default:
                return true;
        }
        // For down, move and up alike, the mask is reset to the snapshot and the whole path is
        // redrawn on top.
        mask.eraseColor(Color.TRANSPARENT);
        maskCanvas.drawBitmap(maskBeforeStroke, 0, 0, null);
        maskCanvas.drawPath(currentStroke.path, strokePaint(currentStroke));
        // Only up ends the stroke: it clears currentStroke, hides the brush and updates the undo
        // state. Until then the brush circle follows the finger in screen coordinates.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            currentStroke = null;
            brushX = -1;
            notifyUndoState();
        } else {
            brushX = event.getX();
            brushY = event.getY();
        }
        invalidate();
        return true;
    }
}
