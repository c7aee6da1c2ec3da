/*
 * Boots the app against a local test backend by building the activity named in the package's
 * launch intent. It then keeps running the main looper and launches each activity the current
 * screen starts. It stops when three seconds of looper time pass with no new start, or when twenty
 * seconds of wall time run out. The screen it ends on is drawn into a PNG under target and its
 * class name is printed, and the single test asserts that this screen is the login activity.
 */
package com.dravorio.dravorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app, pointed at the stand-in backend, from the manifest's launcher intent,
 * follows the screens it opens until it settles, prints the screen it reached and writes a
 * screenshot of it. README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallStartsAtBootAndReachesLogin() throws Exception {
        Activity screen = start();
        assertEquals("com.dravorio.dravorio.view.LoginActivity", screen.getClass().getName());
    }

    /** Starts the launcher activity and follows started activities until none is started for a while. */
    static Activity start() throws Exception {
        TestBackend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent carries an explicit component, which launch turns into a class
        // reflectively.
        Activity screen = launch(launch);
        // quietSince uses the looper's uptime clock and deadline uses the wall clock. idleFor
        // below advances uptime by 50 ms each turn, so quiet is measured in looper time: about 60
        // turns with no start end the loop.
        long quietSince = SystemClock.uptimeMillis();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recently launched activity is checked, and getNextStartedActivity
            // consumes the intent, so the same start is never followed twice.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // Following a start resets the quiet window, so a chain of hand-offs from screen
                // to screen keeps the loop going.
                screen = launch(next);
                quietSince = SystemClock.uptimeMillis();
            } else if (SystemClock.uptimeMillis() - quietSince > 3000) {
                break;
            }
            // The real sleep gives background threads, such as HTTP replies from the backend, time
            // to post their results before the looper runs again.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        File png = new File("target/start-screen.png").getAbsoluteFile();
        View root = screen.getWindow().getDecorView();
        // The decor view was sized by setup(), and its width and height size the bitmap; a zero
        // size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println("Screenshot: " + png);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The intent must name a component; an intent without one fails here with a
        // NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
