package security;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.otp.android.LoginActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The S256 scheme: the pattern is kept as SHA-256(salt + pattern) with a random salt, and the OTP
 * seed from the activation beside it, all encrypted by CipherUtil in le_algorithm_data under the
 * keys LauncherActivity loads (mac, salt, otpkey, tag).
 */
public class CryptoUtil {
    private static final String FILE = "le_algorithm_data";
    private static final CryptoUtil INSTANCE = new CryptoUtil();

    public static CryptoUtil getInstance() {
        return INSTANCE;
    }

    public String hash(String text) {
        try {
            return OtpManager.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verifyPattern(String pattern, String hash, String salt) {
        return pattern != null && hash != null && salt != null && INSTANCE.hash(salt + pattern).equals(hash);
    }

    /**
     * First setup: stores the pattern and the seed that the activation gave (LoginActivity.verifyCode).
     */
    public boolean savePattern(Context context, String pattern) {
        String seed = LoginActivity.verifyCode;
        if (pattern == null || seed == null) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        LoginActivity.otpKey = CipherUtil.encrypt(seed);
        // A check value of the seed, so that a damaged seed can be told from a wrong one.
        LoginActivity.tag = hash(seed).substring(0, 8);
        editor.putString("otpkey", LoginActivity.otpKey);
        editor.putString("tag", LoginActivity.tag);
        storePattern(editor, pattern);
        return editor.commit();
    }

    /**
     * Replaces the pattern, provided the old one matches what is stored. The seed stays.
     */
    public boolean changePattern(Context context, String oldPattern, String newPattern) {
        if (!verifyPattern(oldPattern, CipherUtil.decrypt(LoginActivity.mac), CipherUtil.decrypt(LoginActivity.salt))) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        storePattern(editor, newPattern);
        return editor.commit();
    }

    /**
     * After the server moved an older registration to S256: keeps the new identity and stores the
     * pattern and the new seed (LoginActivity.verifyCode) as a first setup does.
     */
    public boolean saveUpgradeResult(Context context, String pattern, String itCode, String newDeviceId, String tokenId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        editor.putString("itcode", itCode);
        editor.putString("uuid", newDeviceId);
        editor.putString("tokenid", tokenId);
        editor.commit();
        return savePattern(context, pattern);
    }

    private void storePattern(SharedPreferences.Editor editor, String pattern) {
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = OtpManager.hex(saltBytes);
        LoginActivity.mac = CipherUtil.encrypt(hash(salt + pattern));
        LoginActivity.salt = CipherUtil.encrypt(salt);
        LoginActivity.algorithmVersion = "S256";
        editor.putString("mac", LoginActivity.mac);
        editor.putString("salt", LoginActivity.salt);
    }
}
