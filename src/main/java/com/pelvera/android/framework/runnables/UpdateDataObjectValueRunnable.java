/*
 * Writes a value into one property of a data object and then refreshes the owning activity's
 * screen, either fully or only where the change matters. The activity is held through a weak
 * reference, so each step that needs it looks it up first and quietly stops when it has been
 * collected. When setting the value fails with a message exception, HandleErrors reads the
 * application's current error description and acts on control markers in it, such as exiting the
 * screen, quitting the app or starting a login. Any other exception goes straight to an error
 * dialog. Errors during the refresh go to the activity's own handler.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class UpdateDataObjectValueRunnable implements Runnable {

    private final IXoneObject dataObject;
    private final String sProp;
    private final boolean bDoFullRefresh;
    private final Object[] value;
    private final String[] sExcludeFromRefresh;
    /**
     * Weak so that a pending runnable does not keep a finished activity alive; it may read null by
     * the time run executes.
     */
    private final WeakReference<XoneBaseActivity> baseActivityWeakReference;

    public UpdateDataObjectValueRunnable(final XoneBaseActivity activity,
                                         final IXoneObject dataObject,
                                         final String sProp,
                                         final Object[] value,
                                         final boolean bDoFullRefresh,
                                         final String[] sExcludeFromRefresh) {

        this.baseActivityWeakReference = new WeakReference<>(activity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDoFullRefresh;
        this.sExcludeFromRefresh = sExcludeFromRefresh;
    }

    @Override
    public void run() {
        try {
            // Only a false return ends the run without a refresh. When the call throws, the error
            // is reported and control still continues to the refresh step below.
            if (!FrameworkUtils.setDataObjectValue(xoneApp.get(), dataObject, sProp, value)) {
                return;
            }
        } catch (XoneFailWithMessageException foe) {
            HandleErrors(foe);
        } catch (Exception ex) {
            SafeShowErrorDialog(ex);
        }

        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        try {
            // A full refresh redraws the whole screen; otherwise the activity works out from the
            // changed property which parts need refreshing, skipping the names in
            // sExcludeFromRefresh.
            if (bDoFullRefresh) {
                baseActivity.Refresh(null);
            } else {
                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp, sExcludeFromRefresh);
            }
        } catch (Exception ex) {
            baseActivity.handleError(ex);
        }
    }

    /**
     * The message that drives this handler comes from the application's error object, not from ex.
     * Markers are tested in order: ##EXIT## or ##END##, then ##EXITAPP##, then ##LOGIN_START##.
     * Any other non-empty description is shown as a dialog. The ex argument is shown only when
     * there is no error object or its description is empty.
     */
    private void HandleErrors(final Exception ex) {

        final IXoneAndroidApp androidApp = xoneApp.get();
        final IXoneApp app = xoneApp.getAppData();
        // With no app data or no live activity nothing is shown and the error object is left as it
        // is.
        if (app == null) {
            return;
        }

        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        final IXoneError error = app.getError();
        if (error != null) {

            final String description = error.getDescription();
            if (!StringUtils.IsEmptyString(description)) {

                if (description.contains("##EXIT##")
                        || description.contains("##END##")) {

                    // ##STARTREPLICA## can come together with an exit marker; the replicator is
                    // then started before the screen or the app closes.
                    if (description.contains("##STARTREPLICA##")) {
                        baseActivity.startReplicator();
                    }

                    // Reads -1 when the launching intent carried no request code, which leads to
                    // the finish branch.
                    int requestCode = baseActivity.getIntent().getIntExtra("requestCode", -1);
                    // Request code 511 or 502 quits the whole app; any other code only finishes
                    // this edit view with the activity's result code.
                    if (requestCode == 511
                            || requestCode == 502) {

                        // The exit flag is set before the main entry is looked up, so it stays set
                        // even when there is no main entry to quit.
                        xoneApp.get().setExitApp(true);

                        final IMainEntry mainEntry = androidApp.getMainEntry();
                        if (mainEntry == null) {
                            return;
                        }

                        mainEntry.quitApp();
                    } else {
                        baseActivity.finishEditViewActivity(getBaseActivity().getResultCode());
                    }
                } else if (description.contains("##EXITAPP##")) {

                    if (description.contains("##STARTREPLICA##")) {
                        baseActivity.startReplicator();
                    }

                    // Unlike the ##EXIT## branch, here the exit flag is set for every request
                    // code.
                    xoneApp.get().setExitApp(true);

                    int requestCode = baseActivity.getIntent().getIntExtra("requestCode", -1);

                    final IMainEntry mainEntry = androidApp.getMainEntry();
                    if (mainEntry == null) {
                        return;
                    }

                    // Request code 502 or 509 calls the quitApp(true) overload; every other code
                    // calls plain quitApp().
                    if (requestCode == 502
                            || requestCode == 509) {
                        mainEntry.quitApp(true);
                    } else {
                        mainEntry.quitApp();
                    }
                } else if (description.contains("##LOGIN_START##")) {
                    MacroTools.handleLoginStartMacro(dataObject, description, baseActivity);
                } else {
                    SafeShowErrorDialog(new Exception(description));
                }

                // Reached only after a non-empty description was handled; the early returns for a
                // missing main entry skip this clear.
                error.Clear();

            } else if (ex != null) {
                SafeShowErrorDialog(ex);
            }
        } else if (ex != null) {
            SafeShowErrorDialog(ex);
        }
    }

    /**
     * Reports through the activity's handler; if the activity is gone, the stack trace is only
     * printed.
     */
    private void SafeShowErrorDialog(final Exception ex) {

        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            ex.printStackTrace();
            return;
        }

        ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", ex, xoneApp.getAppData());
    }

    /**
     * Null when the reference is missing or the activity has been collected.
     */
    private XoneBaseActivity getBaseActivity() {
        if (baseActivityWeakReference == null) {
            return null;
        }
        return baseActivityWeakReference.get();
    }
}
