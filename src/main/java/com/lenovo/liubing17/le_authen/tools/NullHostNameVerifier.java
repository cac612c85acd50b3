/*
 * Host name checks delegate to the platform default verifier, captured when the class loads.
 */
package com.lenovo.liubing17.le_authen.tools;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {

        // Rejects the host when that verifier is missing or is itself this class, rather than
        // delegating to it.
        return PLATFORM_VERIFIER != null && !(PLATFORM_VERIFIER instanceof NullHostNameVerifier)
                && PLATFORM_VERIFIER.verify(hostname, session);
    }

}
