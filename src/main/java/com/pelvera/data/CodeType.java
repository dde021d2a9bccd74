/*
 * Enumerates barcode and 2D code symbologies and parses them from text. from() lowercases the
 * input and matches it against the lowercased constant names, so "QRCode" and "qrcode" both give
 * Qrcode. Empty, null or unmatched text throws IllegalArgumentException.
 */
package com.pelvera.data;

import android.text.TextUtils;

import java.util.Locale;

@SuppressWarnings("unused")
public enum CodeType {
    /**
     * Each constant needs a matching lowercase case in from(); a constant without one can never be
     * parsed.
     */
    Codabar, Code11, Code25, Code39, Code93, Code128, Ean8, Ean13, Ean128, Isbn, Issn, Itf14, Identcode,
    Interleaved2of5, Leitcode, Msi, Onecode, Pdf417, Planet, Postnet, Rm4scc, Upca, Upce, Datamatrix, Qrcode;

    public static CodeType from(String sValue) {
        if (TextUtils.isEmpty(sValue))
            throw new IllegalArgumentException("Empty code type argument");

        // Locale.US keeps the lowercasing independent of the device locale. Under a Turkish
        // default, for example, "ISBN" would lowercase with a dotless i and miss the isbn case.
        switch (sValue.toLowerCase(Locale.US)) {
            case "codabar":
                return CodeType.Codabar;
            case "code11":
                return CodeType.Code11;
            case "code25":
                return CodeType.Code25;
            case "code39":
                return CodeType.Code39;
            case "code93":
                return CodeType.Code93;
            case "code128":
                return CodeType.Code128;
            case "ean8":
                return CodeType.Ean8;
            case "ean13":
                return CodeType.Ean13;
            case "ean128":
                return CodeType.Ean128;
            case "isbn":
                return CodeType.Isbn;
            case "issn":
                return CodeType.Issn;
            case "itf14":
                return CodeType.Itf14;
            case "identcode":
                return CodeType.Identcode;
            case "interleaved2of5":
                return CodeType.Interleaved2of5;
            case "leitcode":
                return CodeType.Leitcode;
            case "msi":
                return CodeType.Msi;
            case "onecode":
                return CodeType.Onecode;
            case "pdf417":
                return CodeType.Pdf417;
            case "planet":
                return CodeType.Planet;
            case "postnet":
                return CodeType.Postnet;
            case "rm4scc":
                return CodeType.Rm4scc;
            case "upca":
                return CodeType.Upca;
            case "upce":
                return CodeType.Upce;
            case "datamatrix":
                return CodeType.Datamatrix;
            case "qrcode":
                return CodeType.Qrcode;
            default:
                // The message shows the lowercased input, not the caller's original spelling.
                throw new IllegalArgumentException("Unknown code type " + sValue.toLowerCase(Locale.US));
        }
    }
}
