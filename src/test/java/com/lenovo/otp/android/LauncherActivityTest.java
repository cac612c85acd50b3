/*
 * Launches LauncherActivity under Robolectric with three kinds of saved preferences and checks
 * which screen it opens next. With nothing saved it opens LoginActivity's welcome page. An
 * le_authentication entry leads to LockActivity, and le_algorithm_data without a tokenid leads
 * back to LoginActivity. Each test first calls TestSupport.resetState, because the assertions read
 * static fields of LoginActivity that would otherwise carry over from earlier tests.
 */
package com.lenovo.otp.android;

import static com.lenovo.otp.android.TestSupport.follow;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.lenovo.otp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fragments.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetState();
    }

    @Test
    public void withoutSavedDataTheSplashLeadsToTheWelcomePage() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // follow returns the LoginActivity the launcher started, so the toolbar and fragment
        // checks run on the screen the splash handed over to.
        LoginActivity login = follow(launcher, LoginActivity.class);
        Toolbar toolbar = login.findViewById(R.id.app_toolbar);
        assertEquals(login.getString(R.string.app_name_v) + "3.2", toolbar.getTitle().toString());
        assertEquals("AN3.2", LoginActivity.appVersion);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof WelcomeFragment);
        // With nothing saved, LoginActivity must hold a newly generated device id of exactly 32
        // characters.
        assertEquals(32, LoginActivity.uuid.length());
    }

    @Test
    public void anOlderSavedLoginOpensTheLockScreen() {
        context.getSharedPreferences("le_authentication", 0).edit().putString("itCode_key", "alice").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A one-element array lets the lambda store the intent, because a lambda can only read
        // effectively final locals. The poll repeats until the launcher has started some activity.
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(LockActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("S128", LoginActivity.algorithmVersion);
    }

    @Test
    public void incompleteAlgorithmDataSendsTheUserToSignIn() {
        // Only itcode and uuid are saved, with no tokenid. The launcher still sends the user to
        // sign in, but it must copy the saved uuid into LoginActivity.uuid.
        context.getSharedPreferences("le_algorithm_data", 0).edit().putString("itcode", "alice").putString("uuid", "u1").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        follow(launcher, LoginActivity.class);
        assertEquals("u1", LoginActivity.uuid);
    }
}
