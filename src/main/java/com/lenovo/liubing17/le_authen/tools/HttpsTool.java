/*
 * Sends form-encoded POST requests over HTTPS and returns the response body as a string. A lazily
 * created singleton sets up a TLS SSLContext and installs its socket factory as the process-wide
 * default for HttpsURLConnection, which affects connections opened after construction. Both
 * request methods build the body and read the reply the same way. They differ only on failure:
 * checkDevice returns a fixed JSON error reply, while sendByHttps returns null.
 */
package com.lenovo.liubing17.le_authen.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsTool {
    private static HttpsTool httpsTool = null;
    SSLContext sslContext;

    /**
     * It is synchronized, so concurrent first calls build one instance; the Context is not kept.
     */
    public static synchronized HttpsTool getHttpsTool(Context context) {
        if (null == httpsTool) {
            httpsTool = new HttpsTool(context);
        }
        return httpsTool;
    }

    private HttpsTool(Context context) {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers select the installed defaults.
            sslContext.init(null, null, new SecureRandom());

            // This replaces the default factory for every later HttpsURLConnection in the process,
            // not just for this class's requests.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());


        } catch (Exception e) {
            // A setup failure is only printed, and the instance is still created.
            e.printStackTrace();
        }
    }

    public String checkDevice(String urlAddress, Map<String, String> map) {
        DataOutputStream out = null;
        // This fallback reply is returned on any failure and has the shape of a server JSON answer
        // with a negative return_code.
        String str = "{\"return_code\":\"-6020016\",\"return_message\":\"CE6E7AEE\",\"errnum\":null,\"data\":{}}";
        String postParam = "";
        // Each pair becomes "&key=value" with the value URL-encoded, and then the first "&" is
        // cut: {a=1, b="x y"} gives "a=1&b=x+y". Pair order follows the map's iteration; an empty
        // map sends an empty body.
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                postParam += "&" + key + "=" + URLEncoder.encode(map.get(key));
            }
            postParam = postParam.substring(postParam.indexOf("&") + 1, postParam.length());
        }
        try {
            URL url = new URL(urlAddress);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            con.connect();
            out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(postParam);
            out.flush();

            // Lines are joined without their line breaks, so a multi-line body comes back as one
            // line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            return buffer.toString();
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, yields the
            // fallback.
            return str;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A return in finally overrides the try's return, so a close failure discards
                    // a response that was already read.
                    return str;
                }
            }
        }
    }

    /**
     * Sends the same request as checkDevice, but every failure returns null, so callers must check
     * for it.
     */
    public String sendByHttps(String urlAddress, Map<String, String> map) {
        DataOutputStream out = null;
        String str = null;
        String postParam = "";
        if (map.size() > 0) {
            for (String key : map.keySet()) {
                postParam += "&" + key + "=" + URLEncoder.encode(map.get(key));
            }
            postParam = postParam.substring(postParam.indexOf("&") + 1, postParam.length());
        }
        try {
            URL url = new URL(urlAddress);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            con.connect();
            out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(postParam);
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            return buffer.toString();
        } catch (Exception e) {
            return str;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    return str;
                }
            }
        }
    }

}
