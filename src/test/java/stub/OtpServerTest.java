/*
 * Sends requests through the app's own clients, ApiClient for the JSON API and HttpsTool for the
 * form API, to a local OtpServer on port 443 with one user registered. The first test follows the
 * JSON flow: login, an SMS request refused without and accepted with the bearer token, a wrong and
 * then the right SMS code, and a call without Client-Mac. The second signs in through the form API
 * and shows that HttpsTool returns null once the server is down.
 */
package stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lenovo.liubing17.le_authen.tools.HttpsTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import util.ApiClient;

/** The app's own HTTP clients reach the stand-in under the host names the code names. */
@RunWith(RobolectricTestRunner.class)
public class OtpServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OtpServer stub;

    @Before
    public void setUp() throws Exception {
        stub = new OtpServer();
        // The user is added before start, so both APIs find it from the first request.
        stub.addUser("alice", "secret123", "86*13800001234");
        stub.start(443);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private JSONObject json(String url, Map<String, String> headers, JSONObject body) throws Exception {
        // POSTs the body through the app's ApiClient and parses the reply as JSON.
        return new JSONObject(ApiClient.getInstance(context).request(url, "POST", headers, body));
    }

    @Test
    public void jsonApiAcceptsOnlyTheSmsCodeItSent() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // Client-Mac must be present on every JSON call; it is removed later to get 201001.
        headers.put("Client-Mac", "02:00:00:00:00:00");
        JSONObject login = json("https://otp.example/otp-register-service/login", headers,
                new JSONObject().put("username", "alice").put("password", "secret123").put("deviceid", "d1"));
        assertEquals("200200", login.getString("code"));
        String tokenId = login.getJSONObject("data").getString("tokenid");
        JSONObject body = new JSONObject().put("username", "alice").put("tokenid", tokenId);
        // Without an Authorization header the send is refused with 201005, even with the right
        // tokenid.
        assertEquals("201005", json("https://otp.example/otp-register-service/sendSMSCode", headers, body).getString("code"));
        headers.put("Authorization", "Bearer " + login.getJSONObject("data").getString("accesstoken"));
        assertEquals("200200", json("https://otp.example/otp-register-service/sendSMSCode", headers, body).getString("code"));
        String right = stub.smsCode("alice");
        // Picks a six-digit code that is certain to differ from the one sent.
        String wrong = right.equals("000000") ? "111111" : "000000";
        // body.put changes the same object, so the second call replaces smscode. A wrong code does
        // not use up the sent one, so the right code still activates.
        assertEquals("201021", json("https://otp.example/otp-register-service/activateSMSCode", headers, body.put("smscode", wrong)).getString("code"));
        JSONObject ok = json("https://otp.example/otp-register-service/activateSMSCode", headers, body.put("smscode", right));
        // The returned vcode is the seed the server stored for the user.
        assertEquals(stub.seed("alice"), ok.getJSONObject("data").getString("vcode"));
        headers.remove("Client-Mac");
        // Another host name reaches the same server, and a missing Client-Mac is answered with
        // 201001 whatever else the body holds.
        assertEquals("201001", json("https://otp-server.example/otp-register-service/syncTime", headers, body).getString("code"));
    }

    @Test
    public void formApiSignsInThroughHttpsTool() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("username", "alice");
        form.put("password", "wrong-one");
        HttpsTool tool = HttpsTool.getHttpsTool(context);
        // A wrong password gives return_code -6010016.
        assertEquals("-6010016", new JSONObject(tool.sendByHttps("https://auth-server.example/otp/client/otp!verifyPhoUserNum.action", form)).getString("return_code"));
        form.put("password", "secret123");
        JSONObject ok = new JSONObject(tool.sendByHttps("https://auth-server.example/otp/client/otp!verifyPhoUserNum.action", form));
        assertEquals("0", ok.getString("return_code"));
        // On success, errnum carries the phone number stored for the user.
        assertEquals("86*13800001234", ok.getString("errnum"));
        // Once the server is stopped, sendByHttps returns null rather than throwing.
        stub.stop();
        assertNull(tool.sendByHttps("https://auth-server.example/otp/client/otp!verifyPhoUserNum.action", form));
    }
}
