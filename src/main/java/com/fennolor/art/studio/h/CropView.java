/*
 * Lets the user choose a crop rectangle on a bitmap drawn at a fixed scale, and reports the
 * rectangle in bitmap pixels through the four position getters. The constructor fixes the scale
 * and the handle size, then setMode resets the rectangle and its aspect. Touch points are divided
 * by the scale into bitmap coordinates. ACTION_DOWN records in dragged whether a corner or the
 * whole rectangle is held, and later moves either shift or resize the rectangle based on that
 * choice. onDraw reads the same rectangle, so every change to it is followed by invalidate.
 */
package com.fennolor.art.studio.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the screen with a crop rectangle that moves when dragged inside and
 * resizes by its corners. The rectangle is kept in bitmap pixels; setMode fixes its aspect.
 */
public class CropView extends View {
    /** Width and height of each mode: free, 1:1, 4:3, 3:4, 16:9, 9:16, 3:2, 2:3, 5:4, 4:5, 2:1. */
    private static final int[][] ASPECTS = {null, {1, 1}, {4, 3}, {3, 4}, {16, 9}, {9, 16}, {3, 2}, {2, 3}, {5, 4}, {4, 5}, {2, 1}};
    /**
     * Value of dragged for a whole-rectangle move. It comes right after the corner indices 0 to 3
     * that findCorner returns, so the two kinds never collide.
     */
    private static final int MOVE = 4;

    private final Bitmap bitmap;
    /** View pixels per bitmap pixel. */
    private final float scale;
    private final RectF crop = new RectF();
    private final float handleRadius;
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Crop width over height, or 0 in free mode, in which resize keeps any shape.
     */
    private float aspect;
    /**
     * -1 while nothing is held, 0 to 3 for a corner in the order of corners(), or MOVE. It is set
     * on ACTION_DOWN and cleared by every action other than ACTION_MOVE.
     */
    private int dragged = -1;
    private float lastX;
    private float lastY;

    /**
     * The bitmap is used when given, otherwise the file at path. It is fitted into the screen width
     * and two thirds of its height, leaving room for the header and the mode buttons.
     */
    public CropView(Context context, String path, int screenWidth, int screenHeight, Bitmap bitmap, int type) {
        super(context);
        this.bitmap = bitmap != null ? bitmap : BitmapFactory.decodeFile(path);
        // The smaller ratio wins so that both sides fit. For example, a 2000x1000 bitmap on a
        // 1080x1920 screen gives min(0.54, 1.28) = 0.54, which makes the view 1080x540.
        scale = Math.min(screenWidth / (float) this.bitmap.getWidth(), screenHeight * 2f / 3f / this.bitmap.getHeight());
        // 12 dp in view pixels. Handles are drawn at half this radius and can be grabbed within
        // twice it.
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setMode(0);
    }

    /** Mode 0 is free and starts on the whole bitmap; the others start on the largest centred rectangle of their aspect. */
    public void setMode(int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ASPECTS[mode] == null) {
            aspect = 0;
            crop.set(0, 0, width, height);
        } else {
            aspect = ASPECTS[mode][0] / (float) ASPECTS[mode][1];
            // Takes the full width unless that would be too tall. For example, 4:3 on a 1000x1000
            // bitmap gives 1000 wide and 750 high, centred at top 125. The mode must index
            // ASPECTS, 0 to 10.
            float cropWidth = Math.min(width, height * aspect);
            float cropHeight = cropWidth / aspect;
            crop.set((width - cropWidth) / 2, (height - cropHeight) / 2, (width + cropWidth) / 2, (height + cropHeight) / 2);
        }
        invalidate();
    }

    /**
     * Rounded to whole bitmap pixels, the unit a caller needs to cut the bitmap itself.
     */
    public int getLeftPos() {
        return Math.round(crop.left);
    }

    public int getTopPos() {
        return Math.round(crop.top);
    }

    public int getRightPos() {
        return Math.round(crop.right);
    }

    public int getBottomPos() {
        return Math.round(crop.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and takes exactly the scaled bitmap size, so that dividing
        // view pixels by the scale in onTouchEvent lands on bitmap pixels.
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // The dim strips are drawn in bitmap pixels under the scaled canvas. Top and bottom span
        // the full width, while left and right cover only the crop's height, so no area is
        // darkened twice.
        canvas.drawRect(0, 0, bitmap.getWidth(), crop.top, dimPaint);
        canvas.drawRect(0, crop.bottom, bitmap.getWidth(), bitmap.getHeight(), dimPaint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, bitmap.getWidth(), crop.bottom, dimPaint);
        // Restored before the border and handles so that their stroke and radius stay in view
        // pixels instead of growing with the scale.
        canvas.restore();
        canvas.drawRect(crop.left * scale, crop.top * scale, crop.right * scale, crop.bottom * scale, borderPaint);
        float[] corners = corners();
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(corners[2 * i] * scale, corners[2 * i + 1] * scale, handleRadius / 2, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A nearby corner wins over the interior, so a corner can be grabbed even when the
                // press falls inside the rectangle.
                dragged = findCorner(x, y);
                if (dragged < 0 && crop.contains(x, y)) {
                    dragged = MOVE;
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch outside both means the rest of that gesture is not
                // delivered to this view.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    // The step is clamped so the rectangle stops at the bitmap's edges. For
                    // example, with crop.left at 10, a step of -30 becomes -10.
                    float dx = Math.max(-crop.left, Math.min(x - lastX, bitmap.getWidth() - crop.right));
                    float dy = Math.max(-crop.top, Math.min(y - lastY, bitmap.getHeight() - crop.bottom));
                    crop.offset(dx, dy);
                } else if (dragged >= 0) {
                    resize(dragged, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                dragged = -1;
                return true;
        }
    }

    /** Left-top, right-top, right-bottom, left-bottom. */
    private float[] corners() {
        return new float[]{crop.left, crop.top, crop.right, crop.top, crop.right, crop.bottom, crop.left, crop.bottom};
    }

    private int findCorner(float x, float y) {
        float[] corners = corners();
        // Twice the handle radius, converted from view to bitmap pixels. For example, a 24 px
        // radius at scale 0.5 reaches 96 bitmap pixels. The test is a square around each corner,
        // and the first match in corners() order is taken.
        float reach = 2 * handleRadius / scale;
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[2 * i]) <= reach && Math.abs(y - corners[2 * i + 1]) <= reach) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the corner to (x, y) while the opposite corner stays, within the bitmap and the aspect. */
    private void resize(int corner, float x, float y) {
        boolean leftSide = corner == 0 || corner == 3;
        boolean topSide = corner == 0 || corner == 1;
        // The corner opposite the dragged one is the anchor and stays fixed.
        float anchorX = leftSide ? crop.right : crop.left;
        float anchorY = topSide ? crop.bottom : crop.top;
        float minSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        // Each side is the finger's distance from the anchor, capped at the room left up to the
        // bitmap edge and floored at one tenth of the shorter bitmap side. A finger dragged past
        // the anchor gives a negative distance, so the floor takes over and the rectangle does not
        // flip. For example, corner 2 with anchor x 100, bitmap width 1000 and x 1200 gives
        // min(1100, 900) = 900.
        float width = Math.max(minSize, Math.min(leftSide ? anchorX - x : x - anchorX, leftSide ? anchorX : bitmap.getWidth() - anchorX));
        float height = Math.max(minSize, Math.min(topSide ? anchorY - y : y - anchorY, topSide ? anchorY : bitmap.getHeight() - anchorY));
        if (aspect > 0) {
            // Only the side that is too long for the aspect is shortened, so sizes already inside
            // the bounds stay inside. For example, 900 by 300 at 1:1 becomes 300 by 300.
            if (width / height > aspect) {
                width = height * aspect;
            } else {
                height = width / aspect;
            }
        }
        float left = leftSide ? anchorX - width : anchorX;
        float top = topSide ? anchorY - height : anchorY;
        crop.set(left, top, left + width, top + height);
    }
}
