/*
 * Walks the app screen by screen from LauncherActivity against a local OtpServer on port 443.
 * After each activity is set up and the main looper has run, its decor view is drawn to a PNG. The
 * test then waits up to 3 seconds for that activity to start another and builds the next one from
 * the started intent. The chain ends at the first activity that starts nothing in that window, and
 * the server is stopped whatever happens.
 */
package com.lenovo.otp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.OtpServer;

/**
 * The start command (see README): runs the app from LauncherActivity with the server stand-in up,
 * lets the splash timer fire, follows each activity that the last one starts, and writes a PNG of
 * every screen it reaches into target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        OtpServer stub = TestSupport.startStub();
        try {
            // The system property screenshot.dir overrides the output folder, which is created if
            // it does not exist yet.
            File dir = new File(System.getProperty("screenshot.dir", "target/screens"));
            dir.mkdirs();
            Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            for (int screen = 1; activity != null; screen++) {
                // Runs the main-thread work queued so far, so work the activity posted during
                // setup is done before its screen is drawn.
                shadowOf(Looper.getMainLooper()).idle();
                // Files are numbered in the order reached, as in 1-LauncherActivity.png, so an
                // activity class reached twice still gets two files.
                write(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
                Activity from = activity;
                Intent[] next = new Intent[1];
                long end = System.currentTimeMillis() + 3000;
                // Polls every 50 ms, running the looper each time, until a started intent appears
                // or about 3 s of wall-clock time have passed.
                while (next[0] == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    next[0] = shadowOf(from).getNextStartedActivity();
                    Thread.sleep(50);
                }
                // No intent makes activity null, which ends the walk. Otherwise the class named by
                // the intent's component is built with that same intent, so its extras reach the
                // next screen.
                activity = next[0] == null ? null
                        : (Activity) Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            }
        } finally {
            stub.stop();
        }
    }

    private static void write(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's current size, so the activity must already be laid out. ARGB_8888
        // keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
