package com.pelvera.ui.errors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;

/**
 * Sends errors to a screen's handler to be shown there. The message has what 0 and arg1 701;
 * its data carries "code", "title" and "message", and for exceptions also "throwable" and
 * "critical" (true unless it is a XoneGenericException with a known code).
 */
public class ErrorsJobs {
    private static final int MSG_HANDLE_ERRORS = 701;

    /**
     * Codes scripts raise on purpose (for example to show a message or to stop quietly); the
     * screens handle them without treating them as failures.
     */
    private static final int[] KNOWN_ERROR_CODES = {-666, -8100, -11811, -11822, -11888};

    private ErrorsJobs() {
    }

    public static boolean isKnownErrorCode(int nCode) {
        for (int nKnown : KNOWN_ERROR_CODES) {
            if (nKnown == nCode)
                return true;
        }
        return false;
    }

    /**
     * Sends nCode, sTitle and sMessage to the handler. Returns whether nCode is a known code (see
     * ErrorMessage(Handler, String, Exception, IXoneApp)).
     */
    public static boolean ErrorMessage(Handler handler, int nCode, String sTitle, String sMessage) {
        final Bundle data = new Bundle();
        data.putInt("code", nCode);
        data.putString("title", sTitle);
        data.putString("message", sMessage);
        send(handler, data);
        return isKnownErrorCode(nCode);
    }

    /**
     * Sends ex to the handler; without an exception, the application's current script error is
     * sent. Nothing is sent when there is neither. Returns true when there was nothing to report
     * or the error carries one of the known codes scripts raise on purpose, false for a real
     * failure.
     */
    public static boolean ErrorMessage(Handler handler, String sTitle, Exception ex, IXoneApp app) {
        final Bundle data = new Bundle();
        if (ex != null) {
            int nCode = -1;
            boolean bCritical = true;
            if (ex instanceof XoneGenericException) {
                nCode = ((XoneGenericException) ex).getCode();
                bCritical = !isKnownErrorCode(nCode);
            }
            String sMessage = ex.getMessage();
            if (sMessage == null)
                sMessage = ex.getClass().getSimpleName();
            data.putInt("code", nCode);
            data.putString("title", sTitle);
            data.putString("message", sMessage);
            data.putSerializable("throwable", ex);
            data.putBoolean("critical", bCritical);
            send(handler, data);
            return !bCritical;
        }
        final IXoneError error = app == null ? null : app.getError();
        if (error == null || (error.getNumber() == 0 && (error.getDescription() == null || error.getDescription().length() == 0)))
            return true;
        data.putInt("code", error.getNumber());
        data.putString("title", sTitle);
        data.putString("message", error.getDescription());
        send(handler, data);
        return isKnownErrorCode(error.getNumber());
    }

    private static void send(Handler handler, Bundle data) {
        if (handler == null)
            return;
        final Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.arg1 = MSG_HANDLE_ERRORS;
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
