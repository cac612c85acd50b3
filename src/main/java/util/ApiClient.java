/*
 * Sends one request per call over HttpURLConnection, with 15-second connect and read timeouts, a
 * JSON content type and the caller's headers. The body is written as UTF-8 JSON if given. The
 * success or error stream is then read into a UTF-8 string. Every exception is logged and turns
 * into null, and the connection is always disconnected. The Context passed in is not kept.
 */
package util;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON requests to the registration service. The reply body is returned as it came, whatever the
 * HTTP status; null means that no reply could be read.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getName();
    private static ApiClient apiClient;

    private ApiClient(Context context) {
    }

    /**
     * synchronized, so racing first calls create one instance; contexts passed in later calls are
     * ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }
        return apiClient;
    }

    public String request(String url, String method, Map<String, String> headers, JSONObject body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null map throws here and the call returns null. These headers can override the
            // Content-Type set above.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and above are read from the error stream, which may be null when the
            // server sent no body.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Stops at end of stream, when read returns -1.
                while ((n = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
