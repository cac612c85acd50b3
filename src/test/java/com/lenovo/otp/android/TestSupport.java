package com.lenovo.otp.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lenovo.otp.android.lock.LockPatternView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stub.OtpServer;

/** Shared steps of the screen tests: the server stand-in, waiting, following intents, drawing. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The app keeps its session in static fields; each test starts from a fresh process's state. */
    public static void resetState() {
        LoginActivity.username = null;
        LoginActivity.uuid = null;
        LoginActivity.tokenId = null;
        LoginActivity.accessToken = null;
        LoginActivity.phoneNo = null;
        LoginActivity.verifyCode = null;
        LoginActivity.mac = null;
        LoginActivity.salt = null;
        LoginActivity.otpKey = null;
        LoginActivity.tag = null;
        LoginActivity.algorithmVersion = null;
        LoginActivity.lockPattern = null;
        LoginActivity.errorCount = 0;
        LoginActivity.doubleBackToExit = true;
        LockModifyActivity.pendingPattern = null;
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = false;
        com.lenovo.liubing17.le_authen.MainActivity.isUpdate = false;
        com.lenovo.liubing17.le_authen.MainActivity.pin = null;
        com.lenovo.liubing17.le_authen.MainActivity.isSms = false;
        com.lenovo.liubing17.le_authen.MainActivity.deviceId = null;
    }

    public static OtpServer startStub() throws Exception {
        OtpServer stub = new OtpServer();
        stub.start(443);
        return stub;
    }

    /** Runs the main looper until the condition holds; the app's own threads run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Waits for the activity to start another one, then creates that one from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor("an activity started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue("expected " + expected.getName() + " but got " + next[0].getComponent(),
                next[0].getComponent() != null && next[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Waits for a showing dialog of the activity with the given message, and returns it. */
    public static AlertDialog waitForDialog(Activity owner, String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("a dialog saying " + text, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                android.widget.TextView message = d.findViewById(android.R.id.message);
                if (d.isShowing() && d instanceof AlertDialog && message != null && text.contentEquals(message.getText()) && ownerOf(d) == owner) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Activity ownerOf(android.app.Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public static void clickOk(AlertDialog dialog) {
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    /** Draws a pattern by touch, cells given as digits 0 to 8 row by row. */
    public static void draw(LockPatternView view, String cells) {
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - size * 3) / 2;
        float top = (view.getHeight() - size * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '0';
            float x = left + size * (cell % 3 + 0.5f);
            float y = top + size * (cell / 3 + 0.5f);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shown code is the server's for this minute; in the first 20 seconds of a minute the
     * screen may still show the one of the minute before.
     */
    public static void assertCurrentCode(java.util.function.LongFunction<String> server, String shown) {
        long now = System.currentTimeMillis();
        if (!shown.equals(server.apply(now))) {
            assertTrue("shown " + shown, now % 60000 < 20000 && shown.equals(server.apply(now - 60000)));
        }
    }

    /** Back once shows the exit hint and keeps the page; Back again within 2 s closes it. */
    public static void assertBackTwiceLeaves(Activity page) {
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
