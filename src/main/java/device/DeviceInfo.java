package device;

import com.lenovo.liubing17.le_authen.otp.OtpManager;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import security.CipherUtil;

public class DeviceInfo {
    /**
     * The hardware address of the Wi-Fi interface, as the "Client-Mac" header wants it. Where the
     * system hides it, the placeholder address Android reports instead.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || address == null) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    mac.append(String.format("%02X:", b));
                }
                return mac.substring(0, mac.length() - 1);
            }
        } catch (Exception ignored) {
            // no interface list: the placeholder below
        }
        return "02:00:00:00:00:00";
    }

    /**
     * The device's time, moved by the given number of days.
     */
    public static Date getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * The value by which the server tells that this device still holds the seed it issued:
     * HMAC-SHA256 over "username:deviceId" keyed by the seed, in hex.
     */
    public static String computeKeyValue(String username, String deviceId, String otpKey) {
        String seed = CipherUtil.decrypt(otpKey);
        if (seed == null) {
            return null;
        }
        byte[] mac = OtpManager.hmac("HmacSHA256", seed.getBytes(StandardCharsets.UTF_8), (username + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
        return OtpManager.hex(mac);
    }
}
