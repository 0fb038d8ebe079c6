/*
 * Draws a subclass's content through the matrix in its DecorData and turns touches into edits of
 * that same matrix. A down near the remove icon removes the view, and a down near the scale icon
 * starts a scale-and-turn about the content's centre. A down inside the content starts a drag and
 * selects the view; anywhere else the touch is declined so views below can take it. On up the view
 * decides between a tap on an already selected view and a finished edit for the touch-up listener.
 * Subclasses supply the bounds, the drawing and the first placement.
 */
package com.fennolor.art.studio.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A decoration over the photo that can be dragged, scaled and rotated by its scale handle, and
 * removed by its remove handle. The handles show while it is selected; a tap on a selected
 * decoration calls onTapWhenSelected. After the user moves it, the touch-up listener gets its data.
 */
public abstract class DecorView extends View {
    /**
     * These are the gesture kinds held in gesture from down until up or cancel.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int SCALE = 2;

    public interface OnTouchUpListener {
        void onTouchUp(DecorData data);
    }

    public interface OnSelectListener {
        void onSelected(DecorView view);
    }

    private final Bitmap removeIcon;
    private final Bitmap scaleIcon;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the system touch slop in pixels. It is the minimum reach of a handle and the
     * distance that turns a tap into a drag.
     */
    private final float touchSlop;
    private OnTouchUpListener touchUpListener;
    private OnSelectListener selectListener;
    private boolean selected;
    private int gesture = NONE;
    private boolean moved;
    /**
     * This records the selection at down, so the tap that first selects a view does not count as a
     * tap on a selected one.
     */
    private boolean wasSelected;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float startDistance;
    private float startAngle;
    /**
     * This is the content centre on screen, fixed at the start of a scale gesture; the scale and
     * the angle are both measured from it.
     */
    private final float[] center = new float[2];
    /**
     * This is the matrix at the start of a scale. Every move rebuilds the matrix from it, so the
     * scale and turn are absolute and errors do not pile up.
     */
    private final Matrix startMatrix = new Matrix();

    protected DecorView(Context context, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context);
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract DecorData getData();

    /** The content's rectangle before the matrix. */
    protected abstract RectF getContentBounds();

    protected abstract void drawContent(Canvas canvas);

    /** Places a decoration that has no placement yet in a view of this size. */
    protected abstract void placeInitially(int width, int height);

    protected void onTapWhenSelected() {
    }

    public void setMatrix(DecorMatrix matrix) {
        // The values are copied into the data's own matrix, and the argument is not kept.
        getData().getMatrix().set(matrix);
        invalidate();
    }

    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setTextAndStickerSelectedListner(OnSelectListener listener) {
        selectListener = listener;
    }

    /** Selecting it, by touch or by the editor, tells the select listener. */
    public void setViewSelected(boolean selected) {
        this.selected = selected;
        invalidate();
        // Only selecting calls the listener. Because deselecting is silent, the listener from
        // StickerHelper can deselect the other views without being called back.
        if (selected && selectListener != null) {
            selectListener.onSelected(this);
        }
    }

    public boolean isViewSelected() {
        return selected;
    }

    /** Takes the decoration out of its container. */
    public void remove() {
        // This does nothing when the parent is not a ViewGroup.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only an identity matrix counts as unplaced, so data that already has a placement keeps
        // it. A zero width is skipped because placement needs the size.
        if (getData().isDefaultMatrix() && width > 0) {
            placeInitially(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Matrix matrix = getData().getMatrix();
        canvas.save();
        // The content is drawn in its own coordinates. The border and icons come after restore in
        // view coordinates, so they keep their size at any scale.
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
        if (selected) {
            float[] corners = corners();
            for (int i = 0; i < 4; i++) {
                // (2i+2)%8 wraps the last corner back to the first, so i=3 joins left-bottom (6,
                // 7) to left-top (0, 1).
                canvas.drawLine(corners[2 * i], corners[2 * i + 1], corners[(2 * i + 2) % 8], corners[(2 * i + 3) % 8], borderPaint);
            }
            // The remove icon sits on the left-top corner (points 0, 1) and the scale icon on the
            // right-bottom corner (points 4, 5).
            drawIcon(canvas, removeIcon, corners[0], corners[1]);
            drawIcon(canvas, scaleIcon, corners[4], corners[5]);
        }
    }

    private static void drawIcon(Canvas canvas, Bitmap icon, float x, float y) {
        if (icon != null) {
            // Half the icon's size is subtracted so the icon is centred on the corner.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
        }
    }

    /** Left-top, right-top, right-bottom and left-bottom corners on screen. */
    private float[] corners() {
        RectF bounds = getContentBounds();
        float[] points = {bounds.left, bounds.top, bounds.right, bounds.top, bounds.right, bounds.bottom, bounds.left, bounds.bottom};
        getData().getMatrix().mapPoints(points);
        return points;
    }

    private boolean nearIcon(Bitmap icon, float iconX, float iconY, float x, float y) {
        // The hit area is a square 2*reach wide, where reach is half the icon width but never less
        // than the touch slop. With a slop of 24, a 40 px icon reaches 24 and a 60 px icon reaches
        // 30.
        float reach = Math.max(icon != null ? icon.getWidth() / 2f : 0, touchSlop);
        return Math.abs(x - iconX) <= reach && Math.abs(y - iconY) <= reach;
    }

    private boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // The inverse maps the touch back into content coordinates, so scaled or rotated content
        // is hit-tested against its own rectangle.
        getData().getMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return getContentBounds().contains(point[0], point[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Matrix matrix = getData().getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] corners = corners();
                // The handles work only while the view is selected. Remove is tested first, so it
                // wins if both icons are within reach of the touch.
                if (selected && nearIcon(removeIcon, corners[0], corners[1], x, y)) {
                    remove();
                    return true;
                }
                moved = false;
                if (selected && nearIcon(scaleIcon, corners[4], corners[5], x, y)) {
                    gesture = SCALE;
                    RectF bounds = getContentBounds();
                    center[0] = bounds.centerX();
                    center[1] = bounds.centerY();
                    matrix.mapPoints(center);
                    // The distance and angle from the centre to the finger are the references. A
                    // later finger twice as far out and 30 degrees further round doubles the size
                    // and turns the content 30 degrees.
                    startDistance = (float) Math.hypot(x - center[0], y - center[1]);
                    startAngle = angle(x, y);
                    startMatrix.set(matrix);
                    return true;
                }
                if (!contains(x, y)) {
                    gesture = NONE;
                    // Returning false for a touch outside the content lets the views underneath
                    // get it.
                    return false;
                }
                gesture = MOVE;
                wasSelected = selected;
                // Selecting on down tells the select listener before any move happens.
                setViewSelected(true);
                downX = lastX = x;
                downY = lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (gesture == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    // Once the finger passes the slop, moved stays true even if it comes back.
                    moved = moved || Math.hypot(x - downX, y - downY) > touchSlop;
                } else if (gesture == SCALE && startDistance > 0) {
                    // A start distance of 0, from a down exactly on the centre, would divide by
                    // zero, so those moves are skipped.
                    float scale = (float) Math.hypot(x - center[0], y - center[1]) / startDistance;
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, center[0], center[1]);
                    // The rotation follows the scale, both about the fixed centre, with the angle
                    // in degrees.
                    matrix.postRotate(angle(x, y) - startAngle, center[0], center[1]);
                    moved = true;
                }
                invalidate();
                return gesture != NONE;
            case MotionEvent.ACTION_UP:
            // Cancel is handled like up, so a cancelled touch that never moved can still count as
            // a tap.
            case MotionEvent.ACTION_CANCEL:
                // A tap is a drag that never passed the slop on a view that was already selected
                // at down.
                if (gesture == MOVE && !moved && wasSelected) {
                    onTapWhenSelected();
                }
                // Any drag or scale that moved reports the live data with its updated matrix.
                if (gesture != NONE && moved && touchUpListener != null) {
                    touchUpListener.onTouchUp(getData());
                }
                boolean handled = gesture != NONE;
                gesture = NONE;
                return handled;
            default:
                return gesture != NONE;
        }
    }

    private float angle(float x, float y) {
        // The angle is in degrees from the positive x axis, in the range -180..180, and grows
        // clockwise on screen because y grows downward.
        return (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
    }
}
