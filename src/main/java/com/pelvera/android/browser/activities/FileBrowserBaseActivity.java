/*
 * A base activity that listens for an in-process finish broadcast and shows error and confirmation
 * dialogs. onCreate registers the receiver with LocalBroadcastManager and onDestroy unregisters
 * it. handleError may be called from any thread: it moves the work to the UI thread when needed,
 * builds the dialog with getErrorDialog and, once the dialog is shown, sets the bundled font on
 * its message. showDialog builds simpler two-button dialogs and styles them the same way.
 */
package com.pelvera.android.browser.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.exceptions.AppNotFoundException;
import com.pelvera.android.browser.listeners.ViewAsTextListener;
import com.pelvera.android.browser.receivers.FileBrowserActivityReceiver;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneException;
import com.pelvera.ui.runtime.UiUtils;

public abstract class FileBrowserBaseActivity extends AppCompatActivity {
    /**
     * Action string matched by the IntentFilter in onCreate; any local broadcast with this action
     * reaches the receiver.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    /**
     * One receiver per activity instance, built with this activity so it can act on it.
     */
    private final FileBrowserActivityReceiver fileBrowserActivityReceiver = new FileBrowserActivityReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process are delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(fileBrowserActivityReceiver, new IntentFilter(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Any IllegalArgumentException from unregistering is swallowed, so super.onDestroy still
        // runs.
        try {
            localBroadcastManager.unregisterReceiver(fileBrowserActivityReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * isDestroyed exists only from API 17, so on older devices this always reports false and the
     * activity is treated as alive.
     */
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return isDestroyed();

        return false;
    }

    /**
     * The buttons depend on the throwable's type. An IXoneException gets a message only if
     * showRawMessage is true, and a bug-report button only if needsBugReport is true. Any other
     * throwable always gets its message and a bug-report button. OK always uses the caller's
     * listener, or one that only dismisses.
     */
    AlertDialog getErrorDialog(Throwable throwable, OnClickListener onClickListener) {
        String stackTrace = Utils.getThrowableFullStackTrace(throwable);

        AlertDialog.Builder errorDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(getContext());
        errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        errorDialogBuilder.setTitle(R.string.error);
        String message = Utils.getThrowableMessage(throwable);
        if (throwable instanceof IXoneException) {
            IXoneException xoneException = (IXoneException) throwable;
            if (xoneException.needsBugReport())
                errorDialogBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(this, message, stackTrace));
            if (xoneException instanceof AppNotFoundException) {
                // This second setNeutralButton replaces any bug-report button set just above, so
                // an AppNotFoundException always offers "view as text" instead.
                errorDialogBuilder.setNeutralButton(R.string.view_as_text, new ViewAsTextListener(this, ((AppNotFoundException) xoneException).getFileItemData()));
            }
            // When this is false for an IXoneException, no message is set and the dialog shows
            // only its title and buttons.
            if (xoneException.showRawMessage())
                errorDialogBuilder.setMessage(xoneException.getMessage());
        } else {
            errorDialogBuilder.setMessage(message);
            errorDialogBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(this, message, stackTrace));
        }
        if (onClickListener == null) {
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
        }
        errorDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);

        return errorDialogBuilder.create();
    }

    public void handleError(final Throwable throwable) {
        handleError(throwable, null);
    }

    /**
     * A null throwable is ignored. The font is set after show() because the dialog's message view
     * is not created before then.
     */
    public void handleError(final Throwable throwable, final OnClickListener onClickListener) {
        if (throwable == null)
            return;
        throwable.printStackTrace();
        if (Utils.isUiThread()) {
            AlertDialog alertDialog = getErrorDialog(throwable, onClickListener);
            alertDialog.show();
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                Typeface typeface = getDefaultTypeface();
                textView.setTypeface(typeface);
            }
        } else {
            // Off the UI thread, the dialog is posted to the UI thread, since dialogs must be
            // created and shown there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // By the time the posted work runs, the activity may already be destroyed, and
                    // showing a dialog on its window would fail, so the error is only logged.
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }
                    AlertDialog alertDialog = getErrorDialog(throwable, onClickListener);
                    alertDialog.show();
                    TextView textView = alertDialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        Typeface typeface = getDefaultTypeface();
                        textView.setTypeface(typeface);
                    }
                }
            });
        }
    }

    /**
     * Returns the activity itself, so dialog builders get an activity context rather than the
     * application context.
     */
    public Context getContext() {
        return this;
    }

    public Typeface getDefaultTypeface() {
        return getDefaultTypeface(getApplicationContext());
    }

    public static Typeface getDefaultTypeface(Context context) {
        // Takes the application context so the font lookup keeps no reference to a short-lived
        // context.
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    public void showDialog(int titleId, int messageId, OnClickListener negativeButtonListener, OnClickListener positiveButtonListener) {
        AlertDialog.Builder confirmExitDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(getContext());
        confirmExitDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        confirmExitDialogBuilder.setTitle(titleId);
        confirmExitDialogBuilder.setMessage(messageId);
        // Each button is added only when its listener is non-null, so passing two nulls gives a
        // dialog with no buttons.
        if (negativeButtonListener != null)
            confirmExitDialogBuilder.setNegativeButton(android.R.string.cancel, negativeButtonListener);
        if (positiveButtonListener != null)
            confirmExitDialogBuilder.setPositiveButton(android.R.string.ok, positiveButtonListener);

        // Builder.show() creates and shows the dialog in one step, so the message view can be
        // looked up right after.
        AlertDialog alert = confirmExitDialogBuilder.show();
        TextView textView = alert.findViewById(android.R.id.message);
        if (textView != null) {
            Typeface typeface = getDefaultTypeface();
            textView.setTypeface(typeface);
        }
    }
}
