/*
 * Turns touch events passed to onTouch into a rotation angle. The second finger going down records
 * the starting line angle. Each later move with two or more fingers recomputes the difference and
 * calls the listener, which reads it through getAngle. Any finger lifting, or a cancel, stops
 * updates until two fingers are down again.
 */
package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Follows a two-finger turn: the angle, in degrees, between the line through the fingers when the
 * second one went down and the line now, reported while two fingers are down.
 */
public class RotationDetector {
    private final Listener listener;
    private float startAngle;
    private float angle;
    private boolean rotating;

    public interface Listener {
        void onRotate(RotationDetector detector);
    }

    public RotationDetector(Listener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a turn; a third finger going down does not reset
                // the start.
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0;
                    rotating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    // The angle is start minus now. On screen, where y grows downward, a clockwise
                    // turn therefore gives a negative angle.
                    angle = normalize(startAngle - lineAngle(event));
                    listener.onRotate(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                rotating = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static float lineAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /**
     * Keeps the result within -180 to 180. Example: a start of 170 and a current angle of -170
     * give 340, which comes back as -20.
     */
    private static float normalize(float degrees) {
        while (degrees > 180) {
            degrees -= 360;
        }
        while (degrees < -180) {
            degrees += 360;
        }
        return degrees;
    }
}
