/*
 * Exercises LockSetupActivity, LockActivity, LockModifyActivity and OtpActivity for user alice
 * against the OtpServer stub. activateAndSetPattern activates by e-mail through ApiClient, then
 * writes the static fields and le_algorithm_data entries that a real activation leaves. It then
 * draws a pattern twice to reach the OTP page. relaunchToLock then starts over from
 * LauncherActivity, so later checks begin with a fresh launch. Displayed codes are compared with
 * stub.otp for the current time, and menu items are fired directly with RoboMenuItem.
 */
package com.lenovo.otp.android;

import static com.lenovo.otp.android.TestSupport.assertBackTwiceLeaves;
import static com.lenovo.otp.android.TestSupport.assertCurrentCode;
import static com.lenovo.otp.android.TestSupport.click;
import static com.lenovo.otp.android.TestSupport.draw;
import static com.lenovo.otp.android.TestSupport.follow;
import static com.lenovo.otp.android.TestSupport.clickOk;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static com.lenovo.otp.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.lenovo.otp.R;
import com.lenovo.otp.android.lock.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import stub.OtpServer;

/** Pattern setup, unlock, change, the one-time password and the signed-in menus. */
@RunWith(RobolectricTestRunner.class)
public class PatternAndOtpTest {
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        // A static flag, set after resetState so the reset runs first.
        // backLeavesASetupScreenOpenedWithoutTheLaunch turns it off for its own case.
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = true;
        stub = TestSupport.startStub();
        stub.addUser("alice", "secret123", "86*13800001234");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Activation by e-mail as LoginActivity does it, then the pattern drawn twice. */
    private OtpActivity activateAndSetPattern(String pattern) throws Exception {
        // Logs in through ApiClient directly and keeps the data object. Its accesstoken authorises
        // the next call, and its tokenid names the registration.
        org.json.JSONObject login = new org.json.JSONObject(util.ApiClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).request(
                "https://otp.example/otp-register-service/login", "POST", java.util.Collections.singletonMap("Client-Mac", "m"),
                new org.json.JSONObject().put("username", "alice").put("password", "secret123").put("deviceid", "device-1"))).getJSONObject("data");
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Client-Mac", "m");
        headers.put("Authorization", "Bearer " + login.getString("accesstoken"));
        // Activates by e-mail, with a Bearer header built from the login's accesstoken.
        util.ApiClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).request("https://otp.example/otp-register-service/activateEMail", "POST",
                headers, new org.json.JSONObject().put("username", "alice").put("tokenid", login.getString("tokenid")));
        // These statics and the le_algorithm_data entries are what SignInTest checks after a real
        // activation, so LockSetupActivity starts with an activated user. verifyCode is the stub's
        // seed for alice.
        LoginActivity.username = "alice";
        LoginActivity.uuid = "device-1";
        LoginActivity.tokenId = login.getString("tokenid");
        LoginActivity.verifyCode = stub.seed("alice");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("le_algorithm_data", 0).edit()
                .putString("itcode", "alice").putString("uuid", "device-1").putString("tokenid", LoginActivity.tokenId).commit();
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        LockPatternView view = setup.findViewById(R.id.lock_pattern);
        TextView head = setup.findViewById(R.id.inputHeadPWDModi);
        // A three-point pattern is refused as too short and records nothing. The given pattern is
        // then recorded, and the head asks for it again. A different pattern is reported as not
        // matching, but the first stays recorded, since drawing it once more completes setup.
        draw(view, "012");
        assertEquals(setup.getString(R.string.lockpattern_recording_incorrect_too_short), head.getText().toString());
        draw(view, pattern);
        assertEquals(setup.getString(R.string.agentSetPWD), head.getText().toString());
        draw(view, "0123");
        assertEquals(setup.getString(R.string.pwdDif), head.getText().toString());
        draw(view, pattern);
        return follow(setup, OtpActivity.class);
    }

    private String shownCode(OtpActivity otp) {
        // Idles the main looper so a posted refresh of otpText has run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) otp.findViewById(R.id.otpText)).getText().toString();
    }

    private LockActivity relaunchToLock() {
        // resetState runs before the launch, and the launcher must then open LockActivity as its
        // next screen.
        TestSupport.resetState();
        return follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LockActivity.class);
    }

    @Test
    public void aPatternDrawnTwiceShowsTheServersCodeWhichChangesEachMinute() throws Exception {
        OtpActivity otp = activateAndSetPattern("01258");
        String code = shownCode(otp);
        // Exactly six digits.
        assertTrue(code.matches("\\d{6}"));
        assertCurrentCode(t -> stub.otp("alice", t), code);
        // Minute number since the epoch: 125999 ms is minute 2 and 180000 ms is minute 3.
        long minute = System.currentTimeMillis() / 60000;
        waitFor("the next minute", () -> {
            // Each poll idles the main looper for one second, so work the screen has scheduled
            // keeps running while the wall clock moves. The 65 s limit covers any minute boundary.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return System.currentTimeMillis() / 60000 > minute;
        }, 65000);
        // One more second of idling after the boundary lets the display update. The shown code
        // must then match the stub's code for the new minute and differ from the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertCurrentCode(t -> stub.otp("alice", t), shownCode(otp));
        assertNotEquals(code, shownCode(otp));
    }

    @Test
    public void backLeavesASetupScreenOpenedWithoutTheLaunch() {
        // With the flag false, a LockSetupActivity built on its own must finish on back. The key
        // is sent as a DOWN then UP pair, the way a device delivers it.
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = false;
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class).setup().get();
        setup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        setup.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void theRightPatternUnlocksAndAWrongOneIsRefusedAndBackTwiceLeaves() throws Exception {
        activateAndSetPattern("01258");
        LockActivity lock = relaunchToLock();
        // A pattern other than the saved one must show lockPattern_error and start no activity.
        draw(lock.findViewById(R.id.lock_pattern), "3456");
        assertEquals(lock.getString(R.string.lockPattern_error), ((TextView) lock.findViewById(R.id.textHead)).getText().toString());
        assertNull(shadowOf(lock).getNextStartedActivity());
        draw(lock.findViewById(R.id.lock_pattern), "01258");
        OtpActivity otp = follow(lock, OtpActivity.class);
        assertCurrentCode(t -> stub.otp("alice", t), shownCode(otp));
        assertBackTwiceLeaves(otp);
    }

    /** From the lock screen's menu: a wrong old pattern first, then the right one, then the new one twice. */
    private OtpActivity changePattern(String oldPattern, String newPattern) {
        LockActivity lock = relaunchToLock();
        // Modify on the lock screen opens LockModifyActivity, which asks for the current pattern
        // first.
        lock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_modifyPassword));
        LockModifyActivity modify = follow(lock, LockModifyActivity.class);
        // A wrong old pattern must show the error and leave the modify screen in place. Only the
        // right one moves on to LockSetupActivity.
        draw(modify.findViewById(R.id.lock_pattern), "3456");
        assertEquals(modify.getString(R.string.lockPattern_error), ((TextView) modify.findViewById(R.id.textHead)).getText().toString());
        draw(modify.findViewById(R.id.lock_pattern), oldPattern);
        LockSetupActivity setup = follow(modify, LockSetupActivity.class);
        draw(setup.findViewById(R.id.lock_pattern), newPattern);
        draw(setup.findViewById(R.id.lock_pattern), newPattern);
        return follow(setup, OtpActivity.class);
    }

    @Test
    public void aChangedPatternReplacesTheOldOne() throws Exception {
        activateAndSetPattern("01258");
        // After the change, a relaunch must refuse the old pattern and accept the new one.
        changePattern("01258", "6745");
        LockActivity again = relaunchToLock();
        draw(again.findViewById(R.id.lock_pattern), "01258");
        assertEquals(again.getString(R.string.lockPattern_error), ((TextView) again.findViewById(R.id.textHead)).getText().toString());
        draw(again.findViewById(R.id.lock_pattern), "6745");
        follow(again, OtpActivity.class);
    }

    @Test
    public void cancelOnTheLockScreenWipesTheLocalData() throws Exception {
        activateAndSetPattern("01258");
        LockActivity lock = relaunchToLock();
        // Cancel asks for confirmation. After OK the user is on LoginActivity, le_algorithm_data
        // is empty and LoginActivity.username is an empty string.
        lock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        clickOk(waitForDialog(lock, lock.getString(R.string.tip_cancel)));
        follow(lock, LoginActivity.class);
        assertTrue(lock.getSharedPreferences("le_algorithm_data", 0).getAll().isEmpty());
        assertEquals("", LoginActivity.username);
    }

    @Test
    public void aSetupAfterAChangeAndALogoutSavesTheNewActivation() throws Exception {
        activateAndSetPattern("01258");
        OtpActivity otp = changePattern("01258", "6745");
        // Cancel from the OTP page after a change, then a full new activation with another
        // pattern. The new pattern must be saved, and the code must match the stub's for the new
        // seed.
        otp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        clickOk(waitForDialog(otp, otp.getString(R.string.tip_cancel)));
        follow(otp, LoginActivity.class);
        OtpActivity next = activateAndSetPattern("2468");
        assertCurrentCode(t -> stub.otp("alice", t), shownCode(next));
    }

    @Test
    public void aChangeLeftAfterAWrongPatternDoesNotKeepTheNextSetupFromSaving() throws Exception {
        activateAndSetPattern("01258");
        LockActivity lock = relaunchToLock();
        lock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_modifyPassword));
        LockModifyActivity modify = follow(lock, LockModifyActivity.class);
        // After a wrong pattern, the modify screen is left through Up, back to LockActivity.
        // Cancel and a new activation must still save the new pattern afterwards.
        draw(modify.findViewById(R.id.lock_pattern), "3456");
        modify.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        LockActivity back = follow(modify, LockActivity.class);
        back.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        clickOk(waitForDialog(back, back.getString(R.string.tip_cancel)));
        follow(back, LoginActivity.class);
        OtpActivity next = activateAndSetPattern("2468");
        assertCurrentCode(t -> stub.otp("alice", t), shownCode(next));
    }

    @Test
    public void syncTimeAndCancelTalkToTheServer() throws Exception {
        OtpActivity otp = activateAndSetPattern("01258");
        // sync_time must report success before cancel is tried on the same page.
        otp.onOptionsItemSelected(new RoboMenuItem(R.id.sync_time));
        waitForDialog(otp, otp.getString(R.string.tip_syn_success)).dismiss();
        otp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        clickOk(waitForDialog(otp, otp.getString(R.string.tip_cancel)));
        follow(otp, LoginActivity.class);
        // A null seed shows the cancel reached the stub as well as clearing the local preferences.
        assertNull(stub.seed("alice"));
        assertTrue(otp.getSharedPreferences("le_algorithm_data", 0).getAll().isEmpty());
    }

    @Test
    public void aDeviceTheServerForgotIsTurnedAway() throws Exception {
        OtpActivity otp = activateAndSetPattern("01258");
        // Once the stub forgets the device, the OTP page must show device_expired with no user
        // action. OK returns to sign-in with the local data cleared.
        stub.forgetDevice("alice");
        clickOk(waitForDialog(otp, otp.getString(R.string.device_expired)));
        follow(otp, LoginActivity.class);
        assertTrue(otp.getSharedPreferences("le_algorithm_data", 0).getAll().isEmpty());
    }

    @Test
    public void olderDataIsUpgradedAfterTheRightPattern() throws Exception {
        // Registers alice through the stub's legacy registration and saves the le_authentication
        // keys for that device. mac holds OtpManager's PIN digest of the pattern 4875.
        String token = stub.legacyRegistration("alice", "old-device");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("le_authentication", 0).edit()
                .putString("itCode_key", "alice").putString("token_key", token).putString("deviceId_key", "old-device")
                .putString("wk", "wrapped").putString("mac", com.lenovo.liubing17.le_authen.otp.OtpManager.getIntst().getPinMd5("4875")).commit();
        LockActivity lock = relaunchToLock();
        // Builds the options menu by hand to see that modify is disabled for data saved this way.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(lock);
        lock.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_modifyPassword).isEnabled());
        // The right pattern brings two update dialogs. After both are confirmed, the OTP page must
        // show stub.otp rather than legacyOtp.
        draw(lock.findViewById(R.id.lock_pattern), "4875");
        clickOk(waitForDialog(lock, lock.getString(R.string.algorithm_update_msg_2)));
        clickOk(waitForDialog(lock, lock.getString(R.string.algorithm_update_msg_3)));
        OtpActivity otp = follow(lock, OtpActivity.class);
        assertCurrentCode(t -> stub.otp("alice", t), shownCode(otp));
        // A second launch accepts the same pattern, so it is still valid after the upgrade.
        LockActivity again = relaunchToLock();
        draw(again.findViewById(R.id.lock_pattern), "4875");
        follow(again, OtpActivity.class);
    }
}
