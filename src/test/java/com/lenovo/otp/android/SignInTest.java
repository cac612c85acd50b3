/*
 * Signs in on LoginActivity against the OtpServer stub and follows activation, by SMS code or by
 * e-mail, to LockSetupActivity. It then checks the identity saved in le_algorithm_data and
 * LoginActivity's static fields. signIn fills the form behind the welcome page. openSmsCode
 * confirms the SMS dialog, opens SmsCodeActivity and waits until the stub holds a code. The
 * remaining tests cover a wrong or short code, the five-attempt limit, a bad password, an empty
 * name, and the drawer and back handling.
 */
package com.lenovo.otp.android;

import static com.lenovo.otp.android.TestSupport.click;
import static com.lenovo.otp.android.TestSupport.follow;
import static com.lenovo.otp.android.TestSupport.clickOk;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static com.lenovo.otp.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.lenovo.otp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.OtpServer;

/** Sign-in and activation by SMS or e-mail, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = true;
        // A fixed device id, set after resetState, so the saved uuid can be checked against
        // device-1.
        LoginActivity.uuid = "device-1";
        stub = TestSupport.startStub();
        stub.addUser("alice", "secret123", "86*13800001234");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private LoginActivity signIn(String user, String password, boolean byEmail) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form sits behind the welcome page, so its start button is pressed first. The e-mail
        // box checked means activation by e-mail, unchecked means by SMS.
        click(login.findViewById(R.id.welcome_start));
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.register_by_email)).setChecked(byEmail);
        click(login.findViewById(R.id.fragment_login_btn));
        return login;
    }

    private SmsCodeActivity openSmsCode() {
        LoginActivity login = signIn("alice", "secret123", false);
        // The dialog shows the last four digits of alice's registered phone after four asterisks.
        clickOk(waitForDialog(login, login.getString(R.string.tip_send_sms_head) + ": ****1234" + login.getString(R.string.tip_send_sms_tail)));
        SmsCodeActivity sms = follow(login, SmsCodeActivity.class);
        waitFor("the SMS code", () -> stub.smsCode("alice") != null);
        return sms;
    }

    private void enter(SmsCodeActivity sms, String code) {
        ((EditText) sms.findViewById(R.id.verifyCodeView)).setText(code);
        click(sms.findViewById(R.id.btn_next));
    }

    private String wrongCode() {
        // Returns a six-digit code that always differs from the real one: 000000, or 111111 when
        // the real code is 000000.
        return stub.smsCode("alice").equals("000000") ? "111111" : "000000";
    }

    @Test
    public void smsActivationReachesPatternSetupAndStoresTheIdentity() {
        SmsCodeActivity sms = openSmsCode();
        enter(sms, wrongCode());
        waitForDialog(sms, sms.getString(R.string.tip_verifyCode_error));
        enter(sms, stub.smsCode("alice"));
        assertNotNull(follow(sms, LockSetupActivity.class));
        SharedPreferences saved = sms.getSharedPreferences("le_algorithm_data", 0);
        assertEquals("alice", saved.getString("itcode", null));
        assertEquals("device-1", saved.getString("uuid", null));
        // The saved tokenid must equal the static set during sign-in, and verifyCode must equal
        // the stub's seed.
        assertEquals(LoginActivity.tokenId, saved.getString("tokenid", null));
        assertEquals(stub.seed("alice"), LoginActivity.verifyCode);
    }

    @Test
    public void theProgressGoesAwayEvenWhenTheAnswerComesBeforeItShows() throws Exception {
        SmsCodeActivity sms = openSmsCode();
        // The request count tells the loop when the wrong code has reached the stub. The extra 500
        // ms lets the answer arrive, possibly before the progress dialog appears; after the error,
        // no progress dialog may still be showing.
        long before = stub.requests();
        enter(sms, wrongCode());
        while (stub.requests() == before) {
            Thread.sleep(10);
        }
        Thread.sleep(500);
        waitForDialog(sms, sms.getString(R.string.tip_verifyCode_error));
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void fiveWrongCodesSendTheUserBackToSignIn() {
        SmsCodeActivity sms = openSmsCode();
        // Each of four wrong codes gives the error dialog. The fifth gives tip_error_too_many_1,
        // whose OK returns to LoginActivity with action smserror and an emptied username.
        for (int i = 1; i <= 4; i++) {
            enter(sms, wrongCode());
            waitForDialog(sms, sms.getString(R.string.tip_verifyCode_error)).dismiss();
        }
        enter(sms, wrongCode());
        clickOk(waitForDialog(sms, sms.getString(R.string.tip_error_too_many_1)));
        Intent back = shadowOf(sms).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("smserror", back.getStringExtra("action"));
        assertEquals("", LoginActivity.username);
    }

    @Test
    public void aShortCodeIsRefusedOnTheDevice() {
        SmsCodeActivity sms = openSmsCode();
        long before = stub.requests();
        // Five digits are refused on the device: the stub's request count must not change.
        enter(sms, "12345");
        waitForDialog(sms, sms.getString(R.string.tip_verify_illegal));
        assertEquals(before, stub.requests());
    }

    @Test
    public void aBadPasswordShowsTheServersError() {
        LoginActivity login = signIn("alice", "wrong-pass", false);
        // The expected text comes from the stub's answer, not from app resources.
        waitForDialog(login, "wrong password202010");
    }

    @Test
    public void anEmptyUserNameIsRefusedBeforeAnyRequest() {
        LoginActivity login = signIn("", "secret123", false);
        waitForDialog(login, login.getString(R.string.illegal_username_or_password));
        // No device id is recorded for alice, so the login never reached the stub.
        assertNull(stub.deviceId("alice"));
    }

    @Test
    public void drawerHelpOpensTheHelpCenterAndBackTwiceLeaves() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first back only shows the press_to_exit toast; the second finishes the activity.
        login.onBackPressed();
        assertEquals(login.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // The help item is fired through the drawer menu's identifier action rather than a tap.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((NavigationView) again.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help_center, 0);
        follow(again, HelpCenterActivity.class);
    }

    @Test
    public void emailActivationReachesPatternSetup() {
        LoginActivity login = signIn("alice", "secret123", true);
        clickOk(waitForDialog(login, login.getString(R.string.reg_by_email)));
        follow(login, LockSetupActivity.class);
        assertEquals(stub.seed("alice"), LoginActivity.verifyCode);
        assertEquals("alice", login.getSharedPreferences("le_algorithm_data", 0).getString("itcode", null));
    }
}
