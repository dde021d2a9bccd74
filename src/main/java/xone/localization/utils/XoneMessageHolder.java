package xone.localization.utils;

import com.pelvera.interfaces.IMessageHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime's messages in one language. A message not loaded for the language is given in the
 * English text its caller passes along with the code.
 */
public class XoneMessageHolder implements IMessageHolder {
    private final String sLanguage;
    private final ConcurrentHashMap<String, String> mapMessages = new ConcurrentHashMap<>();

    public XoneMessageHolder(String sLanguage) {
        this.sLanguage = sLanguage;
    }

    @Override
    public String getLanguage() {
        return sLanguage;
    }

    /**
     * The text loaded for sCode, or sDefault when there is none.
     */
    @Override
    public String GetMessage(String sCode, String sDefault) {
        if (sCode == null)
            return sDefault;
        final String sText = mapMessages.get(sCode.toUpperCase(Locale.US));
        return sText == null ? sDefault : sText;
    }

    /**
     * Adds the messages of a UTF-8 text with one "CODE=Text" line per message. Empty lines and
     * lines starting with ';' or '#' are skipped, and "\n" in a text stands for a line break.
     * Returns false when there is no stream.
     */
    @Override
    public boolean LoadMessageFile(InputStream stream) throws IOException {
        if (stream == null)
            return false;
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            String sLine;
            while ((sLine = reader.readLine()) != null) {
                if (sLine.length() > 0 && sLine.charAt(0) == '\uFEFF')
                    sLine = sLine.substring(1);
                final String sTrimmed = sLine.trim();
                if (sTrimmed.length() == 0 || sTrimmed.startsWith(";") || sTrimmed.startsWith("#"))
                    continue;
                final int nEquals = sTrimmed.indexOf('=');
                if (nEquals <= 0)
                    continue;
                final String sCode = sTrimmed.substring(0, nEquals).trim().toUpperCase(Locale.US);
                final String sText = sTrimmed.substring(nEquals + 1).trim().replace("\\n", "\n");
                mapMessages.put(sCode, sText);
            }
        } finally {
            reader.close();
        }
        return true;
    }
}
