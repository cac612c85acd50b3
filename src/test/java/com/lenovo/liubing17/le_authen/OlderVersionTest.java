/*
 * Robolectric tests that drive the app against an OtpServer that TestSupport starts. The flow runs
 * from LauncherActivity through sign-in, the SMS code and pattern setup. The tests check that the
 * shown code matches stub.legacyOtp, and that lock, pattern change, challenge, scanner,
 * phone-number and cancel screens behave. setUp resets shared state, grants phone-state access,
 * gives the phone a device id and adds user carol; tearDown stops the server. Most tests start
 * with registerWithPattern, which returns the OtpActivity reached at the end.
 */
package com.lenovo.liubing17.le_authen;

import static com.lenovo.otp.android.TestSupport.assertBackTwiceLeaves;
import static com.lenovo.otp.android.TestSupport.assertCurrentCode;
import static com.lenovo.otp.android.TestSupport.click;
import static com.lenovo.otp.android.TestSupport.clickOk;
import static com.lenovo.otp.android.TestSupport.draw;
import static com.lenovo.otp.android.TestSupport.follow;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static com.lenovo.otp.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.liubing17.le_authen.fragment.OTPChangeFragment;
import com.lenovo.otp.android.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stub.OtpServer;

/** The older version's own flow, from its LauncherActivity, against the stand-in's form API. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        // Runs first because tests set static fields such as MainActivity.strFlag and
        // MainActivity.pin, which would otherwise carry into the next test in the same JVM.
        TestSupport.resetState();
        Context app = RuntimeEnvironment.getApplication();
        // Granted up front so the app can read the device id without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        stub = TestSupport.startStub();
        // The last argument is the phone number that the SMS dialog later shows after "****".
        stub.addUser("carol", "secret789", "86*13700009999");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private OtpActivity registerWithPattern(String pattern) {
        // A fresh launch must route from LauncherActivity to MainActivity, where the welcome page
        // is shown.
        MainActivity main = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), MainActivity.class);
        click(main.findViewById(R.id.welcome_start));
        ((EditText) main.findViewById(R.id.username)).setText("carol");
        ((EditText) main.findViewById(R.id.password)).setText("secret789");
        click(main.findViewById(R.id.fragment_login_btn));
        // The dialog text must be exactly the head string, ": ****", the number given to addUser
        // and the tail string. Confirming it leads to SmsCodeActivity.
        clickOk(waitForDialog(main, main.getString(R.string.tip_send_sms_head) + ": ****86*13700009999" + main.getString(R.string.tip_send_sms_tail)));
        SmsCodeActivity sms = follow(main, SmsCodeActivity.class);
        // Polled until the server has issued the code; reading it earlier would give null.
        waitFor("the SMS code", () -> stub.smsCode("carol") != null);
        ((EditText) sms.findViewById(R.id.verifyCodeView)).setText(stub.smsCode("carol"));
        click(sms.findViewById(R.id.btn_next));
        LockSetupActivity setup = follow(sms, LockSetupActivity.class);
        // Drawn twice, as entry and then confirmation; only then does the success dialog appear.
        draw(setup.findViewById(R.id.lock_pattern), pattern);
        draw(setup.findViewById(R.id.lock_pattern), pattern);
        clickOk(waitForDialog(setup, setup.getString(R.string.tip_success_registration)));
        return follow(setup, OtpActivity.class);
    }

    /** A device that gives no phone id, only its Android id "a1b2c3d4e5f60718". */
    private static Context withoutAPhoneId() {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the telephony id and sets ANDROID_ID. The tests using this expect the device id
        // to be built from the Android id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return app;
    }

    private String shownCode(OtpActivity otp) {
        // Runs pending main-looper tasks so the code view holds current text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) otp.findViewById(R.id.otpText)).getText().toString();
    }

    @Test
    public void signInSmsAndPatternActivateWithAnOtpTheServerAccepts() {
        OtpActivity otp = registerWithPattern("0367");
        // The shown code must equal the server's code for carol; the server side gets the time
        // through the lambda.
        assertCurrentCode(t -> stub.legacyOtp("carol", t), shownCode(otp));
        // A completed registration also leaves the user name in MainActivity's preference file
        // under ITCODE_KEY.
        assertEquals("carol", otp.getSharedPreferences(MainActivity.FILE_NAME, 0).getString(MainActivity.ITCODE_KEY, null));
    }

    @Test
    public void anInterruptedPhonePermissionRequestCountsAsRefused() {
        // Set before building MainActivity directly, as every test here that skips
        // LauncherActivity does.
        MainActivity.strFlag = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.welcome_start));
        shadowOf(Looper.getMainLooper()).idle();
        // Empty permission and result arrays are what Android passes when a request is
        // interrupted. This must count as a refusal and show the tip_title_reject dialog.
        main.getSupportFragmentManager().findFragmentById(R.id.content_fragment).onRequestPermissionsResult(123, new String[0], new int[0]);
        waitForDialog(main, main.getString(R.string.tip_title_reject));
    }

    @Test
    public void theLockScreenOpensTheOtpOnlyForTheRightPatternAndBackTwiceLeaves() {
        registerWithPattern("0367");
        // Cleared before the relaunch, which is then expected to open LockActivity.
        MainActivity.pin = null;
        LockActivity lock = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LockActivity.class);
        // A wrong pattern keeps the lock screen open and sets its header to lockPattern_error.
        draw(lock.findViewById(R.id.lock_pattern), "8521");
        assertEquals(lock.getString(R.string.lockPattern_error), ((TextView) lock.findViewById(R.id.textHead)).getText().toString());
        draw(lock.findViewById(R.id.lock_pattern), "0367");
        OtpActivity otp = follow(lock, OtpActivity.class);
        assertCurrentCode(t -> stub.legacyOtp("carol", t), shownCode(otp));
        assertBackTwiceLeaves(otp);
    }

    @Test
    public void aChangedPatternKeepsTheCodesAndUnlocks() {
        registerWithPattern("0367");
        LockActivity lock = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LockActivity.class);
        // The menu item is dispatched directly with a RoboMenuItem, without opening the menu.
        lock.onOptionsItemSelected(new RoboMenuItem(R.id.menu_modifyPassword));
        LockModifyActivity modify = follow(lock, LockModifyActivity.class);
        // The current pattern must be drawn first; only a match leads to LockSetupActivity.
        draw(modify.findViewById(R.id.lock_pattern), "0367");
        LockSetupActivity setup = follow(modify, LockSetupActivity.class);
        draw(setup.findViewById(R.id.lock_pattern), "2587");
        draw(setup.findViewById(R.id.lock_pattern), "2587");
        clickOk(waitForDialog(setup, setup.getString(R.string.tip_success_set)));
        OtpActivity otp = follow(setup, OtpActivity.class);
        // Codes still match the server after the change, so the seed was kept.
        assertCurrentCode(t -> stub.legacyOtp("carol", t), shownCode(otp));
        LockActivity again = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LockActivity.class);
        // After the change the old pattern is refused and only the new one reaches OtpActivity.
        draw(again.findViewById(R.id.lock_pattern), "0367");
        assertEquals(again.getString(R.string.lockPattern_error), ((TextView) again.findViewById(R.id.textHead)).getText().toString());
        draw(again.findViewById(R.id.lock_pattern), "2587");
        follow(again, OtpActivity.class);
    }

    @Test
    public void theFirstLaunchAfterAnUpgradeKeepsTheOldRegistrationsCodesEvenWithoutAPhoneId() {
        Context app = withoutAPhoneId();
        // The server registration uses the Android id padded in front with 24 zeros to 40
        // characters, the same id the scanner test expects the app to store.
        String token = stub.legacyRegistration("carol", "000000000000000000000000a1b2c3d4e5f60718");
        // Fills the "itcode" preference file with the user, the pattern in plain text under
        // lock_key, the active code and the token. Launching must turn these into a lock screen
        // that unlocks with 0367 and shows codes the server accepts.
        app.getSharedPreferences("itcode", 0).edit().putString("itcode_key", "carol")
                .putString("lock_key", "0367").putString("activeCode_key", stub.activeCode("carol")).putString("token_key", token).commit();
        LockActivity lock = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get(), LockActivity.class);
        draw(lock.findViewById(R.id.lock_pattern), "0367");
        assertCurrentCode(t -> stub.legacyOtp("carol", t), shownCode(follow(lock, OtpActivity.class)));
    }

    @Test
    public void withoutAPhoneIdBothScanMenusOpenTheScannerUnderTheAndroidId() {
        Context app = withoutAPhoneId();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Gives every MediaPlayer a 200 ms duration with no preparation delay, so any sound the
        // scanner prepares loads under Robolectric.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        MainActivity.strFlag = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From MainActivity the scan item first asks for confirmation with tip_scan_register.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_registration_scan));
        clickOk(waitForDialog(main, main.getString(R.string.tip_scan_register)));
        follow(main, com.lenovo.otp.android.ScanActivity.class);
        // Opening the scanner stores the padded Android id under DEVIDEID_KEY.
        assertEquals("000000000000000000000000a1b2c3d4e5f60718", app.getSharedPreferences(MainActivity.FILE_NAME, 0).getString(MainActivity.DEVIDEID_KEY, null));
        SmsPhoneNoActivity sms = Robolectric.buildActivity(SmsPhoneNoActivity.class).setup().get();
        // The same item in SmsPhoneNoActivity opens the scanner without a confirmation dialog.
        sms.onNavigationItemSelected(new RoboMenuItem(R.id.nav_registration_scan));
        follow(sms, com.lenovo.otp.android.ScanActivity.class);
    }

    @Test
    public void thePhoneNumberScreenNamesTheCountryOfACode() {
        MainActivity.strFlag = true;
        SmsPhoneNoActivity sms = Robolectric.buildActivity(SmsPhoneNoActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.localNo)).setText("+44");
        // A complete calling code shows that country's name as stored in the app. "+4" matches no
        // code and shows invalid_country_code.
        assertEquals("英国", ((TextView) sms.findViewById(R.id.countryName)).getText().toString());
        ((EditText) sms.findViewById(R.id.localNo)).setText("+4");
        assertEquals(sms.getString(R.string.invalid_country_code), ((TextView) sms.findViewById(R.id.countryName)).getText().toString());
    }

    @Test
    public void theChallengePageAnswersAsTheServerExpects() {
        OtpActivity otp = registerWithPattern("0367");
        ((androidx.viewpager.widget.ViewPager) otp.findViewById(R.id.main_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        OTPChangeFragment page = (OTPChangeFragment) otp.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OTPChangeFragment).findFirst().get();
        ((EditText) page.getView().findViewById(R.id.otpChangeText)).setText("4711");
        click(page.getView().findViewById(R.id.getChangeOtp));
        assertEquals(stub.challengeAnswer("carol", "4711"), ((TextView) page.getView().findViewById(R.id.otpText)).getText().toString());
    }

    @Test
    public void cancelUnregistersAndReturnsToTheHomePage() {
        OtpActivity otp = registerWithPattern("0367");
        // Cancel asks for confirmation with tip_cancel, then returns to MainActivity.
        otp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel));
        clickOk(waitForDialog(otp, otp.getString(R.string.tip_cancel)));
        follow(otp, MainActivity.class);
        // Afterwards the server has no active code for carol, and the "mac" entry is gone from
        // MainActivity's preference file.
        assertNull(stub.activeCode("carol"));
        assertNull(otp.getSharedPreferences(MainActivity.FILE_NAME, 0).getString("mac", null));
    }
}
