/*
 * Stand-in for the OTP registration server that the app talks to and that cannot be had here:
 * the JSON API under /otp-register-service/, the older form API /otp/client/otp!*.action and the
 * update files under /otp/androidApp/. One HTTPS server on the JDK's HttpsServer, keeping its own
 * state (users, tokens, SMS codes, devices, seeds, activation codes, the published version) and
 * answering from it. The app's host names reach it through -Djdk.net.hosts.file; its certificate
 * is made at build time and trusted through javax.net.ssl.trustStore (see pom.xml).
 *
 * Run alone: java -Dstub.keystore=target/stub-server.p12 -cp target/test-classes stub.OtpServer [user:password:phone ...]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OtpServer {
    static final String OK = "200200";
    private static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        final String password;
        final String phone;
        String accessToken;
        String tokenId;
        String deviceId;
        String smsCode;
        int smsSent;
        String seed;
        String token;
        String activeCode;
        String serial;

        User(String password, String phone) {
            this.password = password;
            this.phone = phone;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private HttpsServer server;
    private String version;
    private byte[] apk;
    private long requests;

    public synchronized void addUser(String name, String password, String phone) {
        users.put(name, new User(password, phone));
    }

    // ---- what a test or an operator may read or set ----
    public synchronized String smsCode(String name) { return users.get(name).smsCode; }
    public synchronized String seed(String name) { return users.get(name).seed; }
    public synchronized String activeCode(String name) { return users.get(name).activeCode; }
    public synchronized String deviceId(String name) { return users.get(name).deviceId; }
    public synchronized long requests() { return requests; }

    /** Forgets the user's device, as an administrator removing it would. */
    public synchronized void forgetDevice(String name) {
        User u = users.get(name);
        u.seed = null;
        u.activeCode = null;
        u.tokenId = null;
    }

    /** A registration number that the user may scan (as "user,serial") to register. */
    public synchronized String issueSerial(String name) {
        users.get(name).serial = hex(random(4));
        return users.get(name).serial;
    }

    /** An older-version registration, as the form API left it: token and device. */
    public synchronized String legacyRegistration(String name, String deviceId) {
        User u = users.get(name);
        u.token = hex(random(16));
        u.deviceId = deviceId;
        u.activeCode = hex(random(16));
        return u.token;
    }

    public synchronized void publish(String version, byte[] file) {
        this.version = version;
        this.apk = file;
    }

    /** The OTP the server expects now from a seed registration (new API). */
    public synchronized String otp(String name, long timeMillis) {
        return totp(users.get(name).seed.getBytes(StandardCharsets.UTF_8), timeMillis);
    }

    /** The OTP the server expects from an activation-code registration (older API). */
    public synchronized String legacyOtp(String name, long timeMillis) {
        return totp(workKey(name).getBytes(StandardCharsets.UTF_8), timeMillis);
    }

    /** The answer to a challenge, for an activation-code registration. */
    public synchronized String challengeAnswer(String name, String challenge) {
        return truncate(hmac("HmacSHA1", workKey(name).getBytes(StandardCharsets.UTF_8), challenge.trim().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- server ----
    public void start(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            int status = 200;
            byte[] reply;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                requests++;
                if (path.startsWith("/otp-register-service/")) {
                    reply = newApi(path.substring(22), ex.getRequestHeaders().getFirst("Client-Mac"),
                            ex.getRequestHeaders().getFirst("Authorization"), parseJson(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/otp/client/otp!") && path.endsWith(".action")) {
                    reply = formApi(path.substring(16, path.length() - 7), parseForm(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/otp/androidApp/version.json") && version != null) {
                    reply = ("{\"version\":\"" + version + "\",\"description\":\"<b>Version " + version + "</b>\",\"url\":\"Security.apk\"}").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/otp/androidApp/Security.apk") && apk != null) {
                    reply = apk;
                    type = "application/vnd.android.package-archive";
                } else {
                    status = 404;
                    reply = "{}".getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    // ---- /otp-register-service/: {code, message, data} ----
    private String newApi(String op, String clientMac, String authorization, Map<String, String> in) {
        if (clientMac == null || clientMac.isEmpty()) {
            return reply("201001", "unknown client");
        }
        User u = users.get(in.get("username"));
        if (u == null) {
            return reply("202002", "illegal username or password");
        }
        switch (op) {
            case "login":
                if (!u.password.equals(in.get("password"))) {
                    return reply("202010", "wrong password");
                }
                u.accessToken = hex(random(16));
                u.tokenId = hex(random(8));
                u.deviceId = in.get("deviceid");
                return reply(OK, "success", "accesstoken", u.accessToken, "tokenid", u.tokenId, "phoneno", u.phone.substring(u.phone.length() - 4));
            case "sendSMSCode":
            case "activateSMSCode":
            case "activateEMail":
                if (u.accessToken == null || !("Bearer " + u.accessToken).equals(authorization) || !String.valueOf(u.tokenId).equals(in.get("tokenid"))) {
                    return reply("201005", "token expired");
                }
                if (op.equals("sendSMSCode")) {
                    if (++u.smsSent > 10) {
                        return reply("202020", "too many codes sent");
                    }
                    u.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
                    return reply(OK, "sent");
                }
                if (op.equals("activateSMSCode")) {
                    if (u.smsCode == null) {
                        return reply("201023", "no code sent");
                    }
                    if (!u.smsCode.equals(in.get("smscode"))) {
                        return reply("201021", "wrong code");
                    }
                    u.smsCode = null;
                }
                u.seed = hex(random(20));
                return reply(OK, "activated", "vcode", u.seed);
            case "upgrade":
                if (u.activeCode == null || !String.valueOf(u.deviceId).equals(in.get("olddeviceid"))) {
                    return reply("202002", "no such registration");
                }
                u.deviceId = in.get("newdeviceid");
                u.seed = hex(random(20));
                u.tokenId = hex(random(8));
                u.activeCode = null;
                return reply(OK, "upgraded", "vcode", u.seed, "tokenid", u.tokenId);
            case "cancel":
            case "getDeviceId":
            case "syncTime":
                if (u.seed == null || !String.valueOf(u.tokenId).equals(in.get("tokenid"))) {
                    return reply("202002", "no such device");
                }
                if (op.equals("cancel")) {
                    u.seed = null;
                    u.tokenId = null;
                    return reply(OK, "cancelled");
                }
                if (op.equals("getDeviceId")) {
                    String key = hex(hmac("HmacSHA256", u.seed.getBytes(StandardCharsets.UTF_8), (in.get("username") + ":" + in.get("deviceid")).getBytes(StandardCharsets.UTF_8)));
                    return reply(OK, "success", "keyvalue", key);
                }
                return reply(OK, "success", "servertime", String.valueOf(System.currentTimeMillis() / 1000));
            default:
                return reply("404404", "no such service");
        }
    }

    // ---- /otp/client/otp!X.action: {return_code, return_message, errnum, data} ----
    private String formApi(String op, Map<String, String> in) {
        if (op.equals("syncTime")) {
            return old("0", String.valueOf(System.currentTimeMillis()), null);
        }
        User u = users.get(in.get("username"));
        if (u == null) {
            return old("-6010016", "no such user", null);
        }
        switch (op) {
            case "verifyPhoUserNum":
                if (!u.password.equals(in.get("password"))) {
                    return old("-6010016", "wrong password", null);
                }
                if (u.phone == null || u.phone.isEmpty()) {
                    return old("-6020002", "no phone", null);
                }
                u.token = hex(random(16));
                u.deviceId = in.get("deviceid");
                return old("0", u.token, u.phone);
            case "sendSmsCodeModify":
                if (u.token == null || !u.token.equals(in.get("token"))) {
                    return old("-6010017", "token expired", null);
                }
                u.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
                return old("0", "sent", null);
            case "verifySmsCode":
                if (u.smsCode == null || !u.smsCode.equals(in.get("regNumber"))) {
                    return old("-6030306", "wrong code", null);
                }
                u.smsCode = null;
                u.deviceId = in.get("deviceid");
                u.activeCode = hex(random(16));
                return old("0", u.activeCode, null);
            case "scanCode":
                if (u.serial == null || !u.serial.equals(in.get("regNumber"))) {
                    return old("-6030301", "unknown serial", null);
                }
                u.serial = null;
                u.deviceId = in.get("deviceid");
                u.activeCode = hex(random(16));
                return old("0", u.activeCode, null);
            case "verifyActionCode":
                if (u.activeCode == null) {
                    return old("-6030310", "not registered", null);
                }
                long now = System.currentTimeMillis();
                for (long step = -1; step <= 1; step++) {
                    if (legacyOtp(in.get("username"), now + step * 60000L).equals(in.get("otpCode"))) {
                        return old("0", "activated", null);
                    }
                }
                return old("-6030311", "wrong otp", null);
            case "getDeviceId":
                if (u.activeCode == null) {
                    return old("-6020016", "no such device", null);
                }
                return old("0", hex(hmac("HmacSHA256", workKey(in.get("username")).getBytes(StandardCharsets.UTF_8), u.deviceId.getBytes(StandardCharsets.UTF_8))).substring(0, 8).toUpperCase(), null);
            case "cancel":
                if (u.activeCode == null) {
                    return old("-6010010", "already cancelled", null);
                }
                u.activeCode = null;
                u.token = null;
                return old("0", "cancelled", null);
            default:
                return old("-6000000", "no such action", null);
        }
    }

    private String workKey(String name) {
        User u = users.get(name);
        return hex(hmac("HmacSHA256", u.activeCode.getBytes(StandardCharsets.UTF_8), (name + ":" + u.deviceId).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- formats ----
    private static String reply(String code, String message, String... data) {
        StringBuilder out = new StringBuilder("{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"data\":{");
        for (int i = 0; i < data.length; i += 2) {
            out.append(i == 0 ? "" : ",").append('"').append(data[i]).append("\":\"").append(data[i + 1]).append('"');
        }
        return out.append("}}").toString();
    }

    private static String old(String code, String message, String errnum) {
        return "{\"return_code\":\"" + code + "\",\"return_message\":\"" + message + "\",\"errnum\":"
                + (errnum == null ? "null" : "\"" + errnum + "\"") + ",\"data\":{}}";
    }

    /** Flat JSON objects of strings and numbers, which is all the app sends. */
    static Map<String, String> parseJson(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        while (m.find()) {
            out.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\/", "/") : m.group(2));
        }
        return out;
    }

    static Map<String, String> parseForm(String form) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    static byte[] hmac(String algorithm, byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String totp(byte[] key, long timeMillis) {
        long counter = timeMillis / 60000L;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        return truncate(hmac("HmacSHA1", key, message));
    }

    private static String truncate(byte[] hash) {
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    public static void main(String[] args) throws Exception {
        OtpServer stub = new OtpServer();
        for (String arg : args) {
            String[] user = arg.split(":", 3);
            stub.addUser(user[0], user[1], user.length > 2 ? user[2] : "");
        }
        stub.start(Integer.getInteger("stub.port", 443));
        System.out.println("OTP server stand-in listening on 127.0.0.1:" + Integer.getInteger("stub.port", 443));
    }
}
