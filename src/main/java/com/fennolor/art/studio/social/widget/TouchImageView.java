/*
 * Fits an image to the view and layers a user zoom on top of it. Pinches and double taps go
 * through zoomBy, which keeps the scale between 1 and 4 and scales the shared zoom matrix about
 * the touch point; drags pan that matrix while zoomed. apply builds the image matrix as the fit
 * followed by the zoom, and runs again when the drawable or the view size changes.
 */
package com.fennolor.art.studio.social.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted to the view that pinches to zoom (1x to 4x), pans while zoomed, and switches
 * between 1x and 2x on a double tap.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Holds zoom and pan in view pixels and is applied after the fit; it is the identity at 1x.
     */
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type the matrix set in apply would be ignored.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in at any level, the factor 1/scale lands exactly on 1x; at 1x the
                // factor is 2, doubling about the tap.
                zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // dx and dy measure how far the finger moved back, so they are negated to
                    // follow it.
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
    }

    private void zoomBy(float factor, float x, float y) {
        // Example: at 3x a pinch factor of 2 asks for 6x, which is clamped to 4x, so the matrix
        // scales by 4/3.
        float next = Math.max(1f, Math.min(4f, scale * factor));
        zoom.postScale(next / scale, next / scale, x, y);
        scale = next;
        if (scale == 1f) {
            // Back at 1x any leftover pan is cleared, so the image sits centred again.
            zoom.reset();
        }
        apply();
    }

    /** The fitted image, then the zoom. */
    private void apply() {
        Drawable drawable = getDrawable();
        // There is nothing to fit until a sized drawable and a laid-out view exist;
        // setImageDrawable and onSizeChanged call this again later.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // Example: a 540x540 image in a 1080x1920 view fits at 2x and is shifted down by 420 to
        // centre it.
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        matrix.postScale(fit, fit);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2, (getHeight() - drawable.getIntrinsicHeight() * fit) / 2);
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }

    public float getCurrentZoom() {
        return scale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        apply();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
