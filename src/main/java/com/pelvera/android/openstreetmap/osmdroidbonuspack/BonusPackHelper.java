/*
 * Fetches the body of a URL as a string with a GET request through HttpConnection.
 */
package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import java.io.IOException;

public class BonusPackHelper {
    public final static String LOG_TAG = "BONUSPACK";

    public static String requestStringFromUrl(String url, String sUserAgent) throws IOException {
        HttpConnection conn = new HttpConnection();
        // With a null user agent, the connection keeps whatever default it has.
        if (sUserAgent != null) {
            conn.setUserAgent(sUserAgent);
        }

        conn.doGet(url);
        String result = conn.getContentAsString();
        conn.close();

        return result;
    }
}
