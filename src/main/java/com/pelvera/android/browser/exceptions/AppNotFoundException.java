/*
 * Unchecked exception that carries a message together with the FileItemData it concerns, and tells
 * IXoneException handling to skip the bug report and show the message as is.
 */
package com.pelvera.android.browser.exceptions;

import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.interfaces.IXoneException;

public class AppNotFoundException extends RuntimeException implements IXoneException {

    private final FileItemData fileItemData;

    public AppNotFoundException(String errorMessage, FileItemData fileItemData) {
        super(errorMessage);
        this.fileItemData = fileItemData;
    }

    public FileItemData getFileItemData() {
        return fileItemData;
    }

    @Override
    public boolean needsBugReport() {
        return false;
    }

    @Override
    public boolean showRawMessage() {
        return true;
    }

}
