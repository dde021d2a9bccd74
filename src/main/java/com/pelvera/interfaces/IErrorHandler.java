/*
 * Reports an error given as a throwable or a message, optionally with a dialog click listener.
 */
package com.pelvera.interfaces;

import android.content.DialogInterface;

public interface IErrorHandler {
    void handleError(Throwable th);
    void handleError(CharSequence aMessage);
    void handleError(CharSequence aMessage, DialogInterface.OnClickListener onClickListener);
    void handleError(Throwable th, DialogInterface.OnClickListener onClickListener);
}
