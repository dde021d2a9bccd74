package com.norsarix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a server whose certificate passes the usual check, or whose host name is one of the
 * allowed names or a subdomain of one ("api.example.com" for "example.com").
 */
public class AllowSubdomainsHostnameVerifier implements HostnameVerifier {
    private final Set<String> allowedHostnames = new HashSet<>();

    public AllowSubdomainsHostnameVerifier(HashSet<String> allowedHostnames) {
        if (allowedHostnames != null) {
            for (String sHost : allowedHostnames) {
                if (sHost != null && sHost.trim().length() > 0)
                    this.allowedHostnames.add(sHost.trim().toLowerCase(Locale.US));
            }
        }
    }

    @Override
    public boolean verify(String sHostname, SSLSession session) {
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(sHostname, session))
            return true;
        if (sHostname == null)
            return false;
        final String sHost = sHostname.toLowerCase(Locale.US);
        for (String sAllowed : allowedHostnames) {
            if (sHost.equals(sAllowed) || sHost.endsWith("." + sAllowed))
                return true;
        }
        return false;
    }
}
