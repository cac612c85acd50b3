package security;

import com.lenovo.liubing17.le_authen.otp.OtpManager;

/**
 * Encrypts the values kept in le_algorithm_data (pattern hash, salt, OTP seed) under the app's
 * storage key, with the same AES-GCM wrapping that OtpManager uses for the work key.
 */
public class CipherUtil {
    private static final String STORAGE_KEY = "com.lenovo.otp/le_algorithm_data";

    public static String encrypt(String plain) {
        return OtpManager.getIntst().getNewWK(plain, STORAGE_KEY);
    }

    /**
     * Returns null for null, and for text that was not written by encrypt (or was altered).
     */
    public static String decrypt(String sealed) {
        return OtpManager.getIntst().getOldWK(sealed, STORAGE_KEY);
    }
}
