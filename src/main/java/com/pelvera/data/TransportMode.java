/*
 * Converts transport modes to and from lowercase text. Anything unrecognised, including null,
 * empty or "tcp", maps to Tcp, so toEnum(m.toStringValue()) returns m for each constant.
 */
package com.pelvera.data;

import android.text.TextUtils;

import java.util.Locale;

@SuppressWarnings("unused")
public enum TransportMode {
    WebSocket,
    RestJson,
    Tcp;

    public static TransportMode toEnum(final String sValue) {
        if (TextUtils.isEmpty(sValue))
            return Tcp;

        // Locale.US makes the match independent of the device locale.
        switch (sValue.toLowerCase(Locale.US)) {
            case "websocket":
                return WebSocket;
            case "restjson":
                return RestJson;
        }

        return Tcp;
    }

    public String toStringValue() {
        switch (this) {
            case WebSocket:
                return "websocket";
            case RestJson:
                return "restjson";
            case Tcp:
                return "tcp";
            default:
                return "tcp";
        }
    }
}
