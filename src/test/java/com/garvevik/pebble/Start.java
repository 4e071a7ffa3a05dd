/*
 * Holds the start test and the awaitThumbnails helper, which Gallery43815Test also calls before
 * each test. The start test boots whatever activity the manifest names as the launcher, waits for
 * its grid, renders the decor view into a bitmap and saves it. awaitThumbnails has to poll because
 * decodes run on a real thread pool, while Robolectric's main looper runs their posted deliveries
 * only when it is idled.
 */
package com.garvevik.pebble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity, under
 * Robolectric; writes the screen to target/screen.png and prints what it shows.
 * Run with: mvn -q test -Dtest=Start (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException at once if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The launcher screen must have a view with the id recycler; otherwise grid is null and
        // awaitThumbnails throws a NullPointerException.
        RecyclerView grid = activity.findViewById(R.id.recycler);
        int shown = awaitThumbnails(grid);

        View screen = activity.getWindow().getDecorView();
        // The qualifiers make the screen 360x640 dp at xhdpi, which is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the file goes under the working directory's target folder,
        // which must already exist or the stream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("title: " + activity.getTitle());
        System.out.println("photos shown: " + shown + " of " + grid.getAdapter().getItemCount());
        System.out.println("screen: " + file.getAbsolutePath());
    }

    /** Waits for the off-thread thumbnail loads; returns how many grid cells show a photo. */
    static int awaitThumbnails(RecyclerView grid) throws InterruptedException {
        int shown = 0;
        // Up to 500 rounds of 10 ms, about five seconds, before giving up and returning the
        // partial count.
        for (int tries = 0; tries < 500; tries++) {
            // Idling runs the deliveries the worker threads have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            // The count is reset each round because a cell can fill between rounds.
            shown = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null) {
                    shown++;
                }
            }
            // An empty grid never counts as done, so a grid not yet laid out keeps the loop
            // waiting.
            if (grid.getChildCount() > 0 && shown == grid.getChildCount()) {
                break;
            }
            Thread.sleep(10);
        }
        return shown;
    }
}
