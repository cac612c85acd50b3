/*
 * Drives the le_authen package's registration screens and the screens around them through real
 * activities against the OtpServer stub, for user bob. Home sign-in leads to an SMS dialog, then
 * SmsCodeActivity, then a pattern drawn twice and the OTP page. That page's code must equal the
 * stub's legacyOtp for the current time. A scanned QR code and a typed phone number reach the same
 * pages. The camera is driven by handing a built NV21 frame to the preview callback, and the
 * country test feeds CountryListActivity's result back into SmsPhoneNoActivity.
 */
package com.lenovo.otp.android;

import static com.lenovo.otp.android.TestSupport.assertCurrentCode;
import static com.lenovo.otp.android.TestSupport.click;
import static com.lenovo.otp.android.TestSupport.clickOk;
import static com.lenovo.otp.android.TestSupport.draw;
import static com.lenovo.otp.android.TestSupport.follow;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static com.lenovo.otp.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lenovo.otp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import camera.CameraManager;
import stub.OtpServer;

/** MainActivity, ScanActivity, SmsPhoneNoActivity and CountryListActivity of the newer tree. */
@RunWith(RobolectricTestRunner.class)
public class OlderFlowScreensTest {
    /**
     * Started in each setUp and stopped in tearDown. Tests ask it for bob's SMS code, issued
     * serials and the expected passwords.
     */
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        // This is a static flag, so it is set after resetState; otherwise the reset would run
        // after it.
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = true;
        // Both permissions are granted up front so reading the phone id and opening the camera do
        // not stop at a request. theScanMenuNamesTheCameraItNeeds revokes CAMERA again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // the device: a phone id, and a media player that knows the beep
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // Every data source gets media info with a 200 ms duration and no preparation delay, so
        // preparing a player for the beep succeeds without a real file.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        stub = TestSupport.startStub();
        stub.addUser("bob", "secret456", "86*13900005678");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Fills in bob and the given password and presses sign-in. It returns at once, so callers wait
     * for the resulting dialog themselves.
     */
    private MainActivity signInOnHome(String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.username)).setText("bob");
        ((EditText) main.findViewById(R.id.password)).setText(password);
        click(main.findViewById(R.id.fragment_login_btn));
        return main;
    }

    private static AlertDialog smsDialog(MainActivity main) {
        // The expected text joins the head string, four asterisks followed by the phone string
        // registered with the stub, and the tail string.
        return waitForDialog(main, main.getString(R.string.tip_send_sms_head) + ": ****86*13900005678" + main.getString(R.string.tip_send_sms_tail));
    }

    /** The older flow's code screen with the stand-in's code, then the pattern twice, up to its OTP page. */
    private com.lenovo.liubing17.le_authen.OtpActivity codeAndPattern(Activity from) {
        com.lenovo.liubing17.le_authen.SmsCodeActivity sms = follow(from, com.lenovo.liubing17.le_authen.SmsCodeActivity.class);
        // Polls until the stub holds a code for bob, then types exactly that code.
        waitFor("the SMS code", () -> stub.smsCode("bob") != null);
        ((EditText) sms.findViewById(R.id.verifyCodeView)).setText(stub.smsCode("bob"));
        click(sms.findViewById(R.id.btn_next));
        return patternTwice(sms, R.string.tip_success_registration);
    }

    /** The older pattern setup that the screen opens: the pattern twice, then the dialog's OK, up to the OTP page. */
    private static com.lenovo.liubing17.le_authen.OtpActivity patternTwice(Activity from, int dialogText) {
        com.lenovo.liubing17.le_authen.LockSetupActivity setup = follow(from, com.lenovo.liubing17.le_authen.LockSetupActivity.class);
        // The second identical draw confirms the first. Callers pass the dialog text their route
        // ends with: registration success after SMS, tip_scan after a scan.
        draw(setup.findViewById(R.id.lock_pattern), "0148");
        draw(setup.findViewById(R.id.lock_pattern), "0148");
        clickOk(waitForDialog(setup, setup.getString(dialogText)));
        return follow(setup, com.lenovo.liubing17.le_authen.OtpActivity.class);
    }

    private void assertShowsServersCode(com.lenovo.liubing17.le_authen.OtpActivity otp) {
        // Idles the main looper so any posted update of otpText has run before it is read.
        // assertCurrentCode receives a function of time t that asks the stub for bob's legacy
        // code.
        shadowOf(Looper.getMainLooper()).idle();
        assertCurrentCode(t -> stub.legacyOtp("bob", t), ((TextView) otp.findViewById(R.id.otpText)).getText().toString());
    }

    @Test
    public void theHomePageSignsInAndTheSmsCodeLeadsToTheServersPassword() {
        MainActivity main = signInOnHome("secret456");
        clickOk(smsDialog(main));
        assertShowsServersCode(codeAndPattern(main));
    }

    @Test
    public void aTypedPhoneNumberGetsTheSmsCodeThatLeadsToTheServersPassword() {
        MainActivity main = signInOnHome("secret456");
        // Dismissing the dialog instead of confirming it, then building SmsPhoneNoActivity
        // directly, takes the route where the user types the number.
        smsDialog(main).dismiss();
        SmsPhoneNoActivity phone = Robolectric.buildActivity(SmsPhoneNoActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.localNo)).setText("+86");
        ((EditText) phone.findViewById(R.id.phoneNo)).setText("13900005678");
        click(phone.findViewById(R.id.btn_next));
        // The confirmation shows the country code and the number separated by one space.
        clickOk(waitForDialog(phone, phone.getString(R.string.tip_submit_phoneNo) + "+86 13900005678"));
        assertShowsServersCode(codeAndPattern(phone));
    }

    @Test
    public void aTurnedHomePageHoldsOneSignInForm() {
        // recreate destroys and rebuilds the activity as a rotation would. Exactly one fragment
        // means the rebuilt activity did not add a second sign-in form beside the restored one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aBadPasswordOnTheHomePageShowsTheError() {
        MainActivity main = signInOnHome("wrong-one");
        waitForDialog(main, main.getString(R.string.tip_password_error));
    }

    /** A preview frame (NV21) showing the text as a QR code on white. */
    private static byte[] frameWithQr(String text, int width, int height) throws Exception {
        // 300 by 300 is the requested size. The frame's width and height must be at least the
        // matrix's, or the centred indices below fall outside the luma plane.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 makes every pixel white, and chroma 128 on the remaining bytes makes it
        // colourless, so only the dark modules drawn below carry the code.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the code: with a 640-wide frame and a 300-wide matrix, left is (640 - 300) / 2 =
        // 170.
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Only the luma plane is written. A set module becomes luma 0 at row top + y,
                    // column left + x.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The home page's scan menu, confirmed. */
    private static MainActivity chooseScan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The navigation listener is called directly with a fake menu item, without opening the
        // drawer.
        main.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_registration_scan));
        clickOk(waitForDialog(main, main.getString(R.string.tip_scan_register)));
        return main;
    }

    private ScanActivity scan(String text) throws Exception {
        ScanActivity scan = follow(chooseScan(), ScanActivity.class);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // The surface callback is called by hand with the preview's holder, so the camera is open
        // before its preview size is read.
        scan.surfaceCreated(preview.getHolder());
        // Reads the Camera held in the private camera field of CameraManager's singleton, so the
        // frame can be built at the exact preview size.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The shadow camera hands the frame to whatever preview callback the screen registered.
        shadowOf(camera).invokePreviewCallback(frameWithQr(text, size.width, size.height));
        return scan;
    }

    @Test
    public void aScannedRegistrationCodeLeadsToTheServersPassword() throws Exception {
        // The scanned text is the user name and the stub-issued serial joined by a comma.
        String serial = stub.issueSerial("bob");
        ScanActivity scan = scan("bob," + serial);
        com.lenovo.liubing17.le_authen.OtpActivity otp = patternTwice(scan, R.string.tip_scan);
        assertShowsServersCode(otp);
        // Waits more than five seconds of wall-clock time, with a 6 s limit. The OTP page must
        // then still be open, a wk entry must be saved under le_authentication, and the code must
        // still match the stub's.
        long end = System.currentTimeMillis() + 5000;
        waitFor("5 s", () -> System.currentTimeMillis() > end, 6000);
        assertFalse(otp.isFinishing());
        assertNotNull(otp.getSharedPreferences("le_authentication", 0).getString("wk", null));
        assertShowsServersCode(otp);
    }

    @Test
    public void aCodeWithoutACommaIsRefused() throws Exception {
        // Text with no comma must bring up the tip_nothing dialog, which the test then confirms.
        ScanActivity scan = scan("just-one-field");
        clickOk(waitForDialog(scan, scan.getString(R.string.tip_nothing)));
    }

    /** A finger's tap at the view's centre, through the window as the screen delivers it. */
    private static void tapCentre(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a 20 by 30 view at (40, 100) is tapped at (50, 115).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Events go to the decor view, not the target view, so the window's own touch routing
        // decides which view receives them.
        View window = activity.getWindow().getDecorView();
        // A DOWN at time 0 and an UP 10 ms later form a short tap. Idling the main looper
        // afterwards runs the click that the view posts on UP.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScanMenuNamesTheCameraItNeeds() {
        // Undoes the grant from setUp, so choosing scan must name the missing permission in its
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        waitForDialog(chooseScan(), "The app needs: CAMERA");
    }

    @Test
    public void theCountryCodeShowsItsCountryAndTheListReturnsAPick() {
        SmsPhoneNoActivity sms = Robolectric.buildActivity(SmsPhoneNoActivity.class).setup().get();
        EditText code = sms.findViewById(R.id.localNo);
        TextView name = sms.findViewById(R.id.countryName);
        // The country name must follow the typed code with no other action: +86 gives one name,
        // and an unknown code gives invalid_country_code.
        code.setText("+86");
        assertEquals("中国", name.getText().toString());
        code.setText("+999");
        assertEquals(sms.getString(R.string.invalid_country_code), name.getText().toString());
        click(sms.findViewById(R.id.nav_choose_country));
        // The choose-country click starts an activity. Its intent is kept, used to build
        // CountryListActivity, and used again to deliver the result.
        Intent pick = shadowOf(sms).getNextStartedActivity();
        CountryListActivity list = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
        EditText search = list.findViewById(R.id.country_et_search);
        ListView rows = list.findViewById(R.id.country_lv_list);
        // Full row count, compared again after the clear icon empties the search.
        int all = rows.getAdapter().getCount();
        search.setText("riben");
        assertEquals(1, rows.getAdapter().getCount());
        // The clear icon is tapped through the window, so its real touch handling runs. It must
        // empty the search and restore every row.
        tapCentre(list, list.findViewById(R.id.country_iv_cleartext));
        assertEquals("", search.getText().toString());
        assertEquals(all, rows.getAdapter().getCount());
        search.setText("riben");
        // Clicks position 0 of the filtered adapter, the only row the search left.
        rows.performItemClick(null, 0, 0);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Delivers the list's result intent to SmsPhoneNoActivity as its activity result. The code
        // and name fields must then show the picked country.
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("+81", code.getText().toString());
        assertEquals("日本", name.getText().toString());
    }
}
