/*
 * Turns messages posted to the main entry activity into actions on it: quitting, opening a
 * collection's list, calendar or edit screen, showing error and message-box dialogs, resuming
 * startup, and updating the wizard and asset progress views. msg.what picks the case, and each
 * case runs inside its own try block that passes any exception to mainEntry.handleError, so one
 * failing message does not stop later ones. Message-box buttons report the chosen result through
 * the application's user interface object, which getUserInterface looks up when a button is
 * pressed, not when the dialog is built. Unknown what values are ignored.
 */
package com.pelvera.android.framework.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.listeners.ShowInfoMessageOnClickListener;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.ui.runtime.UiUtils;

import xone.utils.StringUtils;

public class MainEntryHandler extends WeakReferenceHandler<mainEntry> {

    public MainEntryHandler(final mainEntry context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void handleMessage(final mainEntry mainEntry, final Message msg) {
        switch (msg.what) {
            // arg2 selects the quit flag: exactly 1 calls quitApp(true), and any other value,
            // including 0, calls quitApp(false).
            case 704: {
                try {
                    final int nMustQuit = msg.arg2;
                    if (nMustQuit == 1) {
                        mainEntry.quitApp(true);
                    } else {
                        mainEntry.quitApp(false);
                    }
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            // Without app data the activity quits at once. Otherwise the collection named by
            // collname is opened. Mode 0 starts its list screen, or the calendar activity when its
            // viewmode property equals calendar, with request code 510. Any other mode starts its
            // edit view for a new object with request code 503. mode and mask are forwarded as
            // extras in both cases.
            case 300: {
                try {
                    final IXoneApp appData = xoneApp.getAppData();

                    if (appData == null) {
                        mainEntry.quitApp(true);
                        return;
                    }
                    final int mode = msg.getData().getInt("mode");
                    final String collection = msg.getData().getString("collname");
                    final int mask = msg.getData().getInt("mask");
                    final IXoneCollection coll = appData.GetCollection(collection);
                    if (coll != null)
                        if (mode == 0) {
                            final Intent intent;
                            // TextUtils.equals returns false for a null viewmode, so a collection
                            // without that property gets the list target.
                            if (TextUtils.equals(coll.CollPropertyValue("viewmode"), "calendar")) {
                                intent = new Intent(mainEntry, MainCalendarViewActivity.class);
                            } else {
                                intent = XoneBaseActivity.getTargetMainListCollection(coll);
                            }

                            intent.setAction("android.intent.action.MAIN");
                            intent.putExtra("collname", collection);
                            intent.putExtra("mode", mode);
                            intent.putExtra("mask", mask);

                            mainEntry.startActivityForResult(intent, 510);
                        } else {
                            final Intent intent = XoneBaseActivity.getTargetEditView(coll);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.putExtra("collname", collection);
                            intent.putExtra("newobject", true);
                            intent.putExtra("mode", mode);
                            intent.putExtra("mask", mask);
                            mainEntry.startActivityForResult(intent, 503);
                        }
                    else {
                        // A missing collection raises NullPointerException naming it, which the
                        // catch below hands to handleError.
                        throw new NullPointerException("Collection " + collection + " not found");
                    }
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            // Shows a themed dialog titled Error. Code 0 gets the info icon and any other code the
            // alert icon, and the OK button uses ShowInfoMessageOnClickListener. The owner
            // activity is set before show so the dialog belongs to this activity.
            case 700: {
                try {
                    final int code = msg.getData().getInt("code");
                    final String message = msg.getData().getString("message");

                    final xoneApp application = xoneApp.get();

                    final AlertDialog.Builder dialog = UiUtils.getNewThemedAlertDialogBuilder(mainEntry, application.getAppTheme());

                    if (code == 0) dialog.setIcon(android.R.drawable.ic_dialog_info);
                    else dialog.setIcon(android.R.drawable.ic_dialog_alert);

                    dialog.setTitle("Error");
                    dialog.setMessage(message);
                    dialog.setPositiveButton(R.string.aceptar, new ShowInfoMessageOnClickListener(mainEntry));
                    final AlertDialog exMessageDlg = dialog.create();
                    exMessageDlg.setOwnerActivity(mainEntry);
                    exMessageDlg.show();
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 2016: {
                try {
                    // Shows the activity's managed dialog with id 2 through the deprecated
                    // showDialog API, hence the suppression above.
                    mainEntry.showDialog(2);
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 701:
                try {
                    final int code = msg.getData().getInt("code");
                    final String title = msg.getData().getString("title");
                    final String message = msg.getData().getString("message");

                    // code, title and message are passed to HandleErrors unchanged.
                    mainEntry.HandleErrors(code, title, message);
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            case 2004: {
                try {
                    final int code = msg.getData().getInt("code");
                    final String title = msg.getData().getString("title");
                    final String message = msg.getData().getString("message");

                    // This message box uses an unthemed builder. code picks the buttons: 0 OK, 1
                    // OK/Cancel, 3 Yes/No/Cancel, 4 Yes/No, 5 Cancel only. Any other code gets
                    // Cancel only.
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(mainEntry);

                    // Title and message are set only when not empty, so an empty title leaves the
                    // dialog with no title set.
                    if (!StringUtils.IsEmptyString(title)) {
                        dialog.setTitle(title);
                    }
                    if (!StringUtils.IsEmptyString(message)) {
                        dialog.setMessage(message);
                    }

                    // Each button reports a result code to the user interface before dismissing:
                    // Yes 6, No 7, Cancel 2, OK 1. For example, code 3 answered with No reports 7.
                    // If app data is gone when the button is pressed, the report is skipped but
                    // the dialog still closes.
                    switch (code) {
                        case 4: {
                            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    XoneGlobalUI userInterface = getUserInterface();
                                    if (userInterface != null) {
                                        userInterface.setMessageBoxButtonClick(6);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(7);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        }
                        case 3: {
                            dialog.setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(6);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(7);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.setNeutralButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(2);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        }
                        case 1: {
                            dialog.setPositiveButton(R.string.aceptar,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(1);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(2);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        }
                        // case 5 and default share this block, so an unlisted code such as 2 gets
                        // only a Cancel button reporting 2. Java matches labels by value, so code
                        // 0 still reaches case 0 below even though it follows default.
                        case 5:
                        default: {
                            dialog.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(2);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        }
                        case 0: {
                            dialog.setPositiveButton(R.string.aceptar,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            XoneGlobalUI userInterface = getUserInterface();
                                            if (userInterface != null) {
                                                userInterface.setMessageBoxButtonClick(1);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            break;
                        }
                    }
                    // The back key cannot cancel the box, so it closes only through one of its
                    // buttons.
                    dialog.setCancelable(false);

                    final AlertDialog alertdlg = dialog.create();
                    alertdlg.setOwnerActivity(mainEntry);
                    alertdlg.show();
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 4: {
                try {
                    // Runs the activity's entry-point setup; failures go to handleError like every
                    // other case.
                    mainEntry.initEntryPoint();
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 5: {
                try {
                    // Moves the wizard selection to the index in arg2, passing the main view's
                    // measured width; nothing happens unless R.id.mainview has a first child that
                    // is a VerticalWizardView.
                    final RelativeLayout rlayout = (RelativeLayout) mainEntry.findViewById(R.id.mainview);
                    if (rlayout.getChildCount() > 0) {
                        if (rlayout.getChildAt(0) instanceof VerticalWizardView) {
                            ((VerticalWizardView) rlayout.getChildAt(0)).setCurrentSelect(msg.arg2, rlayout.getMeasuredWidth());
                        }
                    }
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 6: {
                try {
                    mainEntry.showCheckingLiveServer();
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 2025: {
                try {
                    // Resumes activity creation with the values the sender stored: the app name,
                    // the executeOnRecovery and executeOnMessage flags, an nfcTag parcelable and a
                    // nested intent bundle. Absent booleans read as false and absent objects as
                    // null.
                    final Bundle data = msg.getData();
                    final String filename = data.getString("appname");
                    final boolean wasrunning = data.getBoolean("executeOnRecovery");
                    final boolean processMessage = data.getBoolean("executeOnMessage");
                    final Parcelable parcelable = data.getParcelable("nfcTag");
                    final Bundle intentBundle = data.getBundle("intentBundle");
                    mainEntry.continueOnCreate(filename, wasrunning, processMessage, parcelable, intentBundle);
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            case 2026: {
                try {
                    // Each message sets the maximum to assetmax and advances progress by one, so
                    // the maximum can change between messages. For example, three messages with
                    // assetmax 10, starting from progress 0, leave the bar at 3 of 10. Without an
                    // asset dialog the message is ignored.
                    final Bundle data = msg.getData();
                    final int max = data.getInt("assetmax");
                    final ProgressDialog dialog = mainEntry.getAssetDialog();
                    if (dialog != null) {
                        dialog.setMax(max);
                        dialog.incrementProgressBy(1);
                    }
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                break;
            }
            default:
                // Unknown what codes are dropped silently.
                break;
        }
    }

    /**
     * Returns null when app data is missing, which the button listeners check before reporting;
     * otherwise the app's user interface is cast to XoneGlobalUI.
     */
    XoneGlobalUI getUserInterface() {
        IXoneApp appdata = xoneApp.getAppData();
        if (appdata == null) return null;

        return (XoneGlobalUI) appdata.getUserInterface();
    }
}
