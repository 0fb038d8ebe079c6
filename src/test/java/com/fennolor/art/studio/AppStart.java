/*
 * Runs as a JUnit test under Robolectric with native graphics, so drawing the decor view yields
 * real pixels. The steps run in a fixed order: start the server, build the activity, wait for pack
 * data loaded off the main thread, run delayed main-looper work, lay out, draw and save, then walk
 * the view tree.
 */
package com.fennolor.art.studio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.util.DataCache;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=AppStart): launches the home screen with the content
 * server running, lets it load, saves a screenshot and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Content server: " + ContentServer.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks for up to 15 seconds, idling the main looper, until the pack data has loaded.
        TestUtil.waitUntil(() -> DataCache.packData != null);
        // Runs work posted with delays of up to two seconds of looper time, so the screen settles
        // before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Gives the decor view a 480 x 800 size; createBitmap throws on a zero width or height.
        TestUtil.layout(activity);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screens/start.png");
        // The path is relative to the working directory, so the folder is made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // An invisible or gone view returns at once, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
