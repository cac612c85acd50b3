package security;

import com.lenovo.liubing17.le_authen.otp.OtpManager;

/**
 * Checks a pattern against the hash that the older version stored under "mac".
 */
public class HashUtil {
    public static boolean verify(String pattern, String storedHash) {
        return pattern != null && storedHash != null && storedHash.equalsIgnoreCase(OtpManager.getIntst().getPinMd5(pattern));
    }
}
