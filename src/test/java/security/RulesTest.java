/*
 * Checks the app's helpers directly, without any server: minute-step TOTP codes and work keys from
 * OtpManager, pattern hashes and sealed strings from CryptoUtil, CipherUtil and HashUtil, version
 * comparison in UpdateInfoTools, country search and sorting, and how BaseTools turns server codes
 * into messages and checks user input. Robolectric supplies the application, its string resources
 * and the main looper the Handler test needs.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;
import com.lenovo.liubing17.le_authen.countrylist.GetCountryNameSort;
import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.otp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import country.CountryComparator;

/** The rules the jobs rest on: codes, keys, pattern hashes, versions, country search, messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A single instance from getIntst, shared by the work-key and PIN checks.
     */
    private final OtpManager otp = OtpManager.getIntst();

    @Test
    public void timeCodesFollowRfc6238WithMinuteSteps() {
        byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        // RFC 6238's SHA-1 vector for step 1 is 94287082; six digits of it, one step a minute
        assertEquals("287082", OtpManager.totp(key, 60000L));
        // The counter is time divided by 60000, so 60000 ms and 119999 ms both give step 1 and the
        // same code, while 120000 ms gives step 2.
        assertEquals("287082", OtpManager.totp(key, 119999L));
        assertFalse(OtpManager.totp(key, 120000L).equals("287082"));
    }

    @Test
    public void aWorkKeyOpensOnlyWithItsPattern() {
        // The work key is wrapped under pattern 0124 and opens to 64 characters. A wrong pattern
        // gives null rather than a different key. Rewrapping under 678 with getNewWK opens to the
        // same key, and a different device id yields a different key.
        String wk = otp.getWKRes("0124", "alice", "dev", "activation");
        String plain = otp.getOldWK(wk, "0124");
        assertEquals(64, plain.length());
        assertNull(otp.getOldWK(wk, "0125"));
        assertEquals(plain, otp.getOldWK(otp.getNewWK(plain, "678"), "678"));
        assertFalse(plain.equals(otp.getOldWK(otp.getWKRes("0124", "alice", "other-device", "activation"), "0124")));
    }

    @Test
    public void patternHashesNeedTheirOwnSaltAndStoredTextMustBeIntact() {
        CryptoUtil crypto = CryptoUtil.getInstance();
        // The stored hash covers the salt followed by the pattern, here s10124, so verifyPattern
        // must rebuild that same input from its arguments.
        String hash = crypto.hash("s1" + "0124");
        assertTrue(CryptoUtil.verifyPattern("0124", hash, "s1"));
        assertFalse(CryptoUtil.verifyPattern("0124", hash, "s2"));
        assertFalse(CryptoUtil.verifyPattern("0125", hash, "s1"));
        String sealed = CipherUtil.encrypt("seed");
        assertEquals("seed", CipherUtil.decrypt(sealed));
        char[] broken = sealed.toCharArray();
        // Changes the third-last character, to B if it was A and to A otherwise, so it always
        // differs; decrypt must then return null instead of altered text.
        broken[broken.length - 3] = broken[broken.length - 3] == 'A' ? 'B' : 'A';
        assertNull(CipherUtil.decrypt(new String(broken)));
        // HashUtil.verify accepts the getPinMd5 form of the same PIN and rejects any other PIN.
        assertTrue(HashUtil.verify("4875", otp.getPinMd5("4875")));
        assertFalse(HashUtil.verify("4876", otp.getPinMd5("4875")));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        UpdateInfoTools tools = UpdateInfoTools.getUpdateInfoTools(RuntimeEnvironment.getApplication());
        // Pairs of a published version and whether an update is expected. 3.10 beats 3.2 because
        // 10 > 2 as numbers, 3.2.1 beats 3.2 through its extra part, and 3.2 itself is not newer;
        // these expectations fit an installed version of 3.2.
        String[][] cases = {{"3.10", "true"}, {"3.2.1", "true"}, {"3.2", "false"}, {"3.1.9", "false"}, {"2.9", "false"}};
        for (String[] c : cases) {
            // Sets the private updateInfo field directly, so isNeedUpdate compares without
            // fetching anything.
            ReflectionHelpers.setField(tools, "updateInfo", new com.lenovo.liubing17.le_authen.tools.UpdateInfo(c[0], "", "x"));
            assertEquals(c[0], Boolean.parseBoolean(c[1]), tools.isNeedUpdate());
        }
    }

    @Test
    public void countriesMatchByWholeCodeOrNameAndSortWithoutLetterLast() {
        List<CountrySortModel> all = new ArrayList<>(Arrays.asList(
                new CountrySortModel("中国", "+86", "zhongguo"), new CountrySortModel("中国香港", "+852", "zhongguoxianggang"),
                new CountrySortModel("1Land", "+999", "1land"), new CountrySortModel("美国", "+1", "meiguo")));
        GetCountryNameSort sort = new GetCountryNameSort();
        // A code must match whole: +8 finds nothing, +86 finds only the +86 entry and not +852,
        // and 86 without the plus finds one entry.
        assertEquals(0, sort.search("+8", all).size());
        assertEquals("中国", sort.search("+86", all).get(0).countryName);
        assertEquals(1, sort.search("86", all).size());
        // zhong finds both entries whose sort key contains it, and 香港 finds one by its name.
        assertEquals(2, sort.search("zhong", all).size());
        assertEquals(1, sort.search("香港", all).size());
        for (CountrySortModel c : all) {
            c.sortLetters = sort.getSortLetterBySortKey(c.countrySortKey);
        }
        // A sort key starting with a digit gets no sort letter.
        assertNull(all.get(2).sortLetters);
        // The comparator puts 美国 (sort key starting with m) before the two z entries and puts the
        // entry without a letter last.
        Collections.sort(all, new CountryComparator());
        assertEquals("美国", all.get(0).countryName);
        assertEquals("1Land", all.get(3).countryName);
    }

    @Test
    public void serverCodesBecomeTexts() {
        List<String> texts = new ArrayList<>();
        // Collects each message's text; delivery happens only when the main looper is idled.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                texts.add(msg.getData().getString("message"));
            }
        };
        BaseTools.showThreadAlertDialog(RuntimeEnvironment.getApplication(), "-6010016", handler, 0);
        BaseTools.showThreadAlertDialog(RuntimeEnvironment.getApplication(), "-123", handler, 0);
        BaseTools.showThreadAlertDialog(RuntimeEnvironment.getApplication(), "plain - text", handler, 0);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        // -6010016 becomes the tip_password_error text, -123 has no text of its own and comes back
        // as 123, and text that is not a code passes through unchanged.
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.tip_password_error), "123", "plain - text"), texts);
        // A true result marks an error: a one-letter name is refused, while dots and hyphens in a
        // name are accepted, and 12345 is refused as a password.
        assertTrue(BaseTools.isErrUserName("a"));
        assertFalse(BaseTools.isErrUserName("al.ice-1"));
        assertTrue(BaseTools.isErrPassword("12345"));
    }
}
