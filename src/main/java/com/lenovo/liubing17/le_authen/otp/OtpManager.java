package com.lenovo.liubing17.le_authen.otp;

import android.content.Context;
import android.util.Base64;

import com.lenovo.liubing17.le_authen.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one-time-password engine. The work key is HMAC-SHA256(activation code, "user:deviceId") in
 * hex; it is kept as "wk" in le_authentication, wrapped (AES-GCM) under a key made from the
 * pattern ("pin"), so that only the right pattern yields codes. Codes are time based (RFC 6238
 * with HMAC-SHA1, 60-second steps, 6 digits).
 */
public class OtpManager {
    private static final OtpManager INSTANCE = new OtpManager();
    private static final long STEP_MILLIS = 60000L;

    public static OtpManager getIntst() {
        return INSTANCE;
    }

    public String getPinMd5(String pin) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The work key for a fresh activation, wrapped under the pin.
     */
    public String getWKRes(String pin, String userName, String deviceId, String activeCode) {
        byte[] workKey = hmac("HmacSHA256", activeCode.getBytes(StandardCharsets.UTF_8), (userName + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
        return getNewWK(hex(workKey), pin);
    }

    /**
     * Unwraps a stored wk with the pin it was wrapped under; null if the pin is not that one.
     */
    public String getOldWK(String wk, String pin) {
        if (wk == null || pin == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(wk, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps a plain work key under the pin.
     */
    public String getNewWK(String wk, String pin) {
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(wk.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(nonce, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String genOtp(Context context, String pin) {
        return genOtp(context, pin, true);
    }

    /**
     * The code of the current minute, or with current false that of the next one (for a timer
     * that fired just before the minute turned).
     */
    public String genOtp(Context context, String pin, boolean current) {
        String workKey = workKey(context, pin);
        if (workKey == null) {
            return null;
        }
        long now = System.currentTimeMillis() + (current ? 0 : STEP_MILLIS);
        return totp(workKey.getBytes(StandardCharsets.UTF_8), now);
    }

    /**
     * Challenge-response: the 6-digit answer to a challenge the server shows, keyed by the work key.
     */
    public String genOtpEx(String changeValue, Context context, String pin) {
        String workKey = workKey(context, pin);
        if (workKey == null) {
            return null;
        }
        return truncate(hmac("HmacSHA1", workKey.getBytes(StandardCharsets.UTF_8), changeValue.trim().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The device's MAC that the server keeps for this registration: the first 4 bytes of
     * HMAC-SHA256(work key, deviceId), upper-case hex.
     */
    public String genMAC(Context context, String pin) {
        String workKey = workKey(context, pin);
        if (workKey == null) {
            return null;
        }
        String deviceId = context.getSharedPreferences(MainActivity.FILE_NAME, Context.MODE_PRIVATE).getString(MainActivity.DEVIDEID_KEY, "");
        return hex(hmac("HmacSHA256", workKey.getBytes(StandardCharsets.UTF_8), deviceId.getBytes(StandardCharsets.UTF_8))).substring(0, 8).toUpperCase();
    }

    /**
     * RFC 6238: HMAC-SHA1 over the 60-second step number, dynamically truncated to 6 digits.
     */
    public static String totp(byte[] key, long timeMillis) {
        long counter = timeMillis / STEP_MILLIS;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        return truncate(hmac("HmacSHA1", key, message));
    }

    public static byte[] hmac(String algorithm, byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String truncate(byte[] hash) {
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    private String workKey(Context context, String pin) {
        String wk = context.getSharedPreferences(MainActivity.FILE_NAME, Context.MODE_PRIVATE).getString("wk", null);
        return getOldWK(wk, pin);
    }

    private static SecretKeySpec pinKey(String pin) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
