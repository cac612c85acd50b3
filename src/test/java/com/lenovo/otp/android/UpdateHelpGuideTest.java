/*
 * Exercises the update check, the help center and the guide in Robolectric against a local
 * OtpServer. Before each test, setUp clears the app's static session fields, turns strFlag on,
 * starts the server on port 443 and marks external storage as mounted; tearDown stops the server.
 * The update tests publish a version on the server and watch what LoginActivity does: a dialog
 * offering it, an installer intent whose data holds the published bytes, or the latest-version
 * message. The help and guide tests drive their activities directly through menu items and the
 * pager.
 */
package com.lenovo.otp.android;

import static com.lenovo.otp.android.TestSupport.clickOk;
import static com.lenovo.otp.android.TestSupport.waitFor;
import static com.lenovo.otp.android.TestSupport.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.otp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;

import stub.OtpServer;

/** Check for update and download, the help center and the what's-new guide. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelpGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        // Every test here starts with strFlag true; the last test sets it back to false to show
        // that the screens depend on it.
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = true;
        stub = TestSupport.startStub();
        // The download is written to external storage, and the first test checks for the file
        // there, so storage must count as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Runs the navigation drawer's check-for-update item as if it were tapped, without opening the
     * drawer.
     */
    private void checkForUpdate(LoginActivity login) {
        ((NavigationView) login.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Check_for_update, 0);
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // 100000 bytes from a Random seeded with 7, so the content is the same on every run and
        // can be compared byte for byte after the download.
        byte[] file = new byte[100000];
        new java.util.Random(7).nextBytes(file);
        stub.publish("3.3", file);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the silent start-up check already offers the update
        clickOk(waitForDialog(login, "Version 3.3"));
        Intent[] install = new Intent[1];
        // The installer is started from the application context, so the intent is read from the
        // application's shadow rather than from the activity.
        waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertFalse(com.lenovo.liubing17.le_authen.MainActivity.isUpdate);
        Uri uri = install[0].getData();
        // Reads the file back through the URI the installer intent carries and compares it with
        // the published bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(file, in.readAllBytes());
        }
        assertTrue(new File(Environment.getExternalStorageDirectory(), UpdateInfoTools.APK_NAME).exists());
    }

    @Test
    public void theSameVersionGivesTheLatestVersionMessage() {
        stub.publish("3.2", new byte[10]);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        checkForUpdate(login);
        // A published version equal to the app's gives the tip_latest_version dialog instead of an
        // offer.
        waitForDialog(login, login.getString(R.string.tip_latest_version));
    }

    @Test
    public void noSecondCheckWhileADownloadRuns() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The request counter includes every path, so exactly one request means only the start-up
        // check has reached the server.
        waitFor("the start-up check", () -> stub.requests() == 1);
        // With isUpdate true, as during a download, the menu check must send nothing.
        com.lenovo.liubing17.le_authen.MainActivity.isUpdate = true;
        checkForUpdate(login);
        // Gives a stray request 500 ms to arrive before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, stub.requests());
    }

    @Test
    public void theHelpCenterShowsItsTextsAndOpensTheOnlineHelp() {
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.nav_help_head)).getText().toString().contains(help.getString(R.string.help_head_a)));
        assertTrue(((TextView) help.findViewById(R.id.nav_help_center_text)).getText().toString().contains(help.getString(R.string.help_center_n)));
        // A RoboMenuItem with the item's id is passed straight to onOptionsItemSelected, so no
        // real menu is needed.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.more));
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The online help address is a fixed base followed by the R.string.url text.
        assertEquals("https://otp.vendor.example/otp/html/" + help.getString(R.string.url), browser.getDataString());
        // Home starts LoginActivity and finishes the help page.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(LoginActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    @Test
    public void theGuideMovesItsIndicatorWithThePage() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup dots = guide.findViewById(R.id.ll);
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // There are three pages; the disabled dot marks the current one, which starts at index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(1).isEnabled());
        // After moving to page 2, dot 2 is the disabled one and dot 0 is enabled again.
        pager.setCurrentItem(2);
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(2).isEnabled());
    }

    @Test
    public void screensWithoutTheLaunchFlagStayEmpty() {
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = false;
        HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // With strFlag false the help layout is not shown, so its views cannot be found.
        assertEquals(null, help.findViewById(R.id.nav_help_head));
    }
}
