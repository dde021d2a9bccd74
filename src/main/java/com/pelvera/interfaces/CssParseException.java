package com.pelvera.interfaces;

import android.text.TextUtils;

/**
 * Unchecked, so parsers can throw it without declaring it.
 */
public class CssParseException extends RuntimeException {
    /**
     * @param sFile CSS file path.
     * @param nLineNumber Line number of the line causing the exception.
     * @param sLine Line causing the exception.
     * @param sDetails Additional error details.
     */
    public CssParseException(CharSequence sFile, int nLineNumber, CharSequence sLine, CharSequence sDetails) {
        // Builds e.g. "Error parsing CSS file.\nFile: a.css\nLine number: 3", followed by Line and
        // Error details when they are non-empty.
        super(initMessage(sFile, nLineNumber, sLine, sDetails));
    }

    /**
     * @param sFile CSS file path.
     * @param nLineNumber Line number of the line causing the exception.
     * @param sLine Line causing the exception.
     * @param sDetails Additional error details.
     *
     * @return Exception message built from given data.
     */
    private static String initMessage(CharSequence sFile, int nLineNumber, CharSequence sLine, CharSequence sDetails) {
        StringBuilder stringBuilder = new StringBuilder("Error parsing CSS file.");

        stringBuilder.append("\nFile: ");
        // File and line number are always written; a null file prints as "null".
        stringBuilder.append(sFile);
        stringBuilder.append("\nLine number: ");
        stringBuilder.append(nLineNumber);

        if (!TextUtils.isEmpty(sLine)) {
            stringBuilder.append("\nLine: ");
            stringBuilder.append(sLine);
        }

        if (!TextUtils.isEmpty(sDetails)) {
            stringBuilder.append("\nError details: ");
            stringBuilder.append(sDetails);
        }

        return stringBuilder.toString();
    }
}
