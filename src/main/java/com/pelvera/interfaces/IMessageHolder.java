package com.pelvera.interfaces;

import java.io.InputStream;

/**
 * Holds the translated messages of one language.
 */
public interface IMessageHolder {
    String GetMessage(String sMessage, String sHelpContext);

    String getLanguage();

    boolean LoadMessageFile(InputStream stream) throws Exception;
}
