/*
 * Shared helpers for the Robolectric tests. They write a test photo, build the editor's start
 * intent, send made-up touches straight to a view, lay a window out at a fixed size, poll for a
 * condition against a deadline, and pick a popup menu entry. Everything runs on the test thread.
 * waitUntil and clickPopupItem drain the main looper themselves, so callers need not idle before
 * checking results.
 */
package com.fennolor.art.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.fennolor.art.studio.activity.FrameEditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Waits for work that ends on other threads (network, background tasks) and reports back on the
 * main looper.
 */
public class TestUtil {

    /** A 300 x 200 photo, red on the left and blue on the right, saved as a PNG. */
    public static File photo(Context context, String name) throws IOException {
        // Writes into the app's files directory, replacing any earlier file with the same name.
        File file = new File(context.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 150 to 299 are painted blue, so the colour changes between x 149 and x 150.
        for (int x = 150; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The intent the home screen starts the editor with, for a photo and a frame type. */
    public static Intent editorIntent(Context context, File photo, int frameType) {
        // Only the photo path and the frame type vary here; callers chain further extras onto the
        // returned intent.
        return new Intent(context, FrameEditorActivity.class)
                .putExtra("selectedImagePath", photo.getPath())
                .putExtra("isSession", false)
                .putExtra("MAX_SIZE", 1500)
                .putExtra("orientationImage", 0)
                .putExtra("selectedFrameType", frameType);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single pointer, with down time equal to event time and no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, so views must not keep a reference to
        // it.
        event.recycle();
    }

    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // A single move carries the whole distance; equal start and end points make a tap.
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Runs the next frame's work, then a layout pass of the activity's window at 480 x 800. */
    public static void layout(Activity activity) {
        // Runs 50 ms of looper time, so posted and delayed work has run before measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time, because the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs results posted back to the main looper, so the condition sees
            // them. A condition that is already true returns after one idle.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Short sleeps let background threads progress between checks; an interrupt fails
                // the test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Picks the item with the given title from the popup menu shown last. */
    public static void clickPopupItem(String title) {
        ShadowLooper.idleMainLooper();
        // mViews is WindowManagerGlobal's private list of window root views, read here by
        // reflection.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = null;
        for (View window : windows) {
            // Each shown window overwrites the result, so the list found in the last shown window
            // wins.
            menu = window.isShown() ? findList(window) : menu;
        }
        for (int position = 0; position < menu.getAdapter().getCount(); position++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(position)).getTitle().toString())) {
                // The view argument is null, and the position doubles as the row id.
                menu.performItemClick(null, position, position);
                // Runs the work the click posts before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static ListView findList(View view) {
        // Searches depth first and returns the first ListView in child order, or null when there
        // is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
