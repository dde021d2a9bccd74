package com.norsarix.http.body;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A multipart/form-data body made of file parts and text parts, sent in the order they were
 * added.
 */
public class MultipartFormDataBody implements AsyncHttpRequestBody {
    private final String sBoundary = "----norsarix" + UUID.randomUUID().toString().replace("-", "");
    private final List<String> lstNames = new ArrayList<>();
    /** A File for file parts, a String for text parts. */
    private final List<Object> lstValues = new ArrayList<>();

    /**
     * Adds the file as a part named sName, sent under the file's own name.
     */
    public void addFilePart(String sName, File file) {
        lstNames.add(sName);
        lstValues.add(file);
    }

    /**
     * Adds a text field (UTF-8).
     */
    public void addStringPart(String sName, String sValue) {
        lstNames.add(sName);
        lstValues.add(sValue == null ? "" : sValue);
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + sBoundary;
    }

    @Override
    public long length() {
        long nLength = 0;
        for (int i = 0; i < lstValues.size(); i++) {
            final Object value = lstValues.get(i);
            final long nContent = value instanceof File ? ((File) value).length()
                    : ((String) value).getBytes(StandardCharsets.UTF_8).length;
            nLength += getPartHeader(i).length + nContent + 2;
        }
        return nLength + getClosing().length;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int i = 0; i < lstValues.size(); i++) {
            out.write(getPartHeader(i));
            final Object value = lstValues.get(i);
            if (value instanceof File) {
                final InputStream in = new FileInputStream((File) value);
                try {
                    int nRead;
                    while ((nRead = in.read(buffer)) > 0)
                        out.write(buffer, 0, nRead);
                } finally {
                    in.close();
                }
            } else {
                out.write(((String) value).getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(getClosing());
    }

    private byte[] getPartHeader(int nIndex) {
        final Object value = lstValues.get(nIndex);
        final StringBuilder sb = new StringBuilder();
        sb.append("--").append(sBoundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(quote(lstNames.get(nIndex))).append('"');
        if (value instanceof File) {
            final File file = (File) value;
            String sMimeType = null;
            final String sExtension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            if (sExtension != null && sExtension.length() > 0)
                sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension.toLowerCase(Locale.US));
            if (sMimeType == null)
                sMimeType = "application/octet-stream";
            sb.append("; filename=\"").append(quote(file.getName())).append("\"\r\n");
            sb.append("Content-Type: ").append(sMimeType).append("\r\n");
        } else {
            sb.append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] getClosing() {
        return ("--" + sBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String quote(String sText) {
        return sText == null ? "" : sText.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }
}
