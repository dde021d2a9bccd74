package xone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Base64 text for binary data, in the standard alphabet, without line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] data) {
        if (data == null)
            return null;
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text; blanks and line breaks are ignored. Bad input throws
     * IOException.
     */
    public static byte[] decode(String sData) throws IOException {
        if (sData == null)
            return null;
        try {
            return android.util.Base64.decode(sData, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static String encodeFromFile(String sFilePath) throws IOException {
        return encodeFromFile(new File(sFilePath));
    }

    /**
     * The whole file as Base64 text.
     */
    public static String encodeFromFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) > 0)
                out.write(buffer, 0, nRead);
        } finally {
            in.close();
        }
        return encodeBytes(out.toByteArray());
    }
}
