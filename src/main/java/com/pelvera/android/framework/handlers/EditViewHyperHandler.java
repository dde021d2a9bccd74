/*
 * Maps messages posted to the edit view activity onto calls on that activity, on the thread whose
 * looper runs this handler. msg.what picks the action, except for what 0, where arg1 picks it and
 * the message is then also handed to the activity's base handler. Unhandled what values go only to
 * the base handler. Payloads come from the message Bundle under fixed keys such as code, title,
 * message and refreshFields. Barcode messages write the scanned text into the data object and post
 * refresh notifications back through the activity's handler, so one scan leads to further passes
 * through this method, and any exception thrown while handling ends in editView.handleError.
 */
package com.pelvera.android.framework.handlers;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IHardware;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.ui.format.FrameworkUtils;

import java.util.ArrayList;

import xone.utils.BundleUtils;

public class EditViewHyperHandler extends WeakReferenceHandler<EditViewHyper> {

    /**
     * Rejects a null activity with NullPointerException; the check can only run after
     * super(context), because a constructor must call super first, so the base class has already
     * been given the null.
     */
    public EditViewHyperHandler(final EditViewHyper context) {
        super(context);
        if (context == null) {
            throw new NullPointerException("WeakHandler EditViewHyper reference is null");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void handleMessage(final EditViewHyper editView, final Message msg) {
        final Bundle bundle = msg.getData();
        final IXoneApp appData = xoneApp.getAppData();

        try {
            switch (msg.what) {
                // The arg1 codes mirror several top-level what codes. The 701 branch here passes
                // title and message as read, without the empty-string default or the critical path
                // that the top-level 701 has.
                case 0:
                    // Notification: the action to run is carried in arg1
                    switch (msg.arg1) {
                        case 1000:
                            editView.finishEditViewActivity();
                            break;
                        case 1002:
                            editView.finishEditViewActivity(12);
                            break;
                        // The three setters run before showDialog(2017), so code, title and text
                        // are already stored on the activity when that dialog id is shown.
                        case 700:
                            editView.setCodeMessage(bundle.getInt("code"));
                            editView.setTitleMessage(bundle.getCharSequence("title"));
                            editView.setTextMessage(bundle.getCharSequence("message"));
                            editView.showDialog(2017);
                            break;
                        case 701:
                            final int code = bundle.getInt("code");
                            final CharSequence title = bundle.getCharSequence("title");
                            final CharSequence message = bundle.getCharSequence("message");
                            editView.HandleErrors(code, title, message);
                            break;
                        case 407:
                            // doExtExecute runs on a new thread so the handler's thread is not
                            // held while the save and quit steps run. The two EditViewExecuteNode
                            // flags are OR-ed into one bit mask.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    editView.doExtExecute(
                                            EditViewExecuteNode.EXECUTENODE_SAVE_AFTER |
                                            EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                                }
                            }).start();
                            break;
                        // arg1 2008 and 2015 differ only in the first Refresh argument, true
                        // versus false; the field names come from the refreshFields string array.
                        case 2008:
                            editView.Refresh(true, Utils.toHashSet(bundle.getStringArray("refreshFields")));
                            break;
                        case 2015:
                            editView.Refresh(false, Utils.toHashSet(bundle.getStringArray("refreshFields")));
                            break;
                        case 1009:
                            final String listView = bundle.getString("name");
                            final String baseView = bundle.getString("type");
                            editView.EnsureVisible(editView.getDataObject(), listView, baseView);
                            break;
                        case 404:
                            editView.refreshContentListAdapters(bundle.getString("prop"));
                            break;
                        case 405:
                            editView.updateContentFooter(bundle.getString("prop"), msg.arg2);
                            break;
                        default:
                            break;
                    }
                    // The notification is passed on to the base handler as well
                    editView.getSuperHandler().dispatchMessage(msg);
                    break;
                // These what codes are consumed here and do nothing; unlike default, they are not
                // passed to the base handler.
                case 1:
                case 3:
                case 400:
                case 406:
                case 1010:
                case 1011:
                    break;
                case 2008:
                    editView.Refresh(true, Utils.toHashSet(bundle.getStringArray("refreshFields")));
                    break;
                case 2015:
                    editView.Refresh(false, Utils.toHashSet(bundle.getStringArray("refreshFields")));
                    break;
                case 1000:
                    editView.finishEditViewActivity();
                    break;
                case 1002: {
                    // FINISH_ACTIVITY_ERROR goes to the XOneUI.log debug log only when app data
                    // exists and debug mode is on; the activity is finished with 12 either way.
                    if (appData != null && appData.isDebugMode()) {
                        Utils.DebugLog("XOneUI.log", "FINISH_ACTIVITY_ERROR");
                    }

                    editView.finishEditViewActivity(12);
                    break;
                }
                case 407: {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            editView.doExtExecute(
                                    EditViewExecuteNode.EXECUTENODE_SAVE_AFTER |
                                    EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                        }
                    }).start();
                    break;
                }
                // The callback runs first, and the edit node runs only when doBeforeEditCallback
                // returns false; 409 applies the same rule to the after-edit pair.
                case 402:
                    if (!editView.doBeforeEditCallback()) {
                        editView.doBeforeEditNode();
                    }
                    break;
                case 409:
                    if (!editView.doAfterEditCallback()) {
                        editView.doAfterEditNode();
                    }
                    break;
                case 404:
                    editView.refreshContentListAdapters(bundle.getString("prop"));
                    break;
                case 405:
                    editView.updateContentFooter(bundle.getString("prop"), msg.arg2);
                    break;
                case 700:
                    editView.setCodeMessage(bundle.getInt("code"));
                    editView.setTitleMessage(bundle.getString("title"));
                    editView.setTextMessage(bundle.getString("message"));
                    editView.showDialog(2017);
                    break;
                // With critical true the error goes to handleError, preferring the serialized
                // throwable and falling back to the message text; otherwise HandleErrors gets
                // code, title and text. A null message becomes an empty string, so critical false
                // with no message calls HandleErrors(code, title, "").
                case 701: {
                    final int code = bundle.getInt("code");
                    final CharSequence title = bundle.getCharSequence("title");
                    final CharSequence message = bundle.getCharSequence("message");
                    final Throwable handledThrowable = BundleUtils.SafeGetSerializable(bundle, "throwable", null);
                    final boolean handleException = bundle.getBoolean("critical", false);

                    final CharSequence dialogBody = (message != null) ? message : "";

                    if (handleException) {
                        if (handledThrowable != null) {
                            editView.handleError(handledThrowable);
                        } else {
                            editView.handleError(dialogBody);
                        }
                    } else {
                        editView.HandleErrors(code, title, dialogBody);
                    }
                    break;
                }
                case 1005: {
                    editView.startReplicator();
                    break;
                }
                // The wait flag makes repeated requests harmless: a second 2005 before a 2006 does
                // nothing. showwait defaults to true, so only an explicit false sets the flag
                // without showing the loading screen.
                case 2005: {
                    if (!editView.getIsWaitDialog()) {
                        editView.setIsWaitDialog(true);
                        final boolean isShowDialog = bundle.getBoolean("showwait", true);
                        if (isShowDialog) {
                            editView.showLoadingScreen(null);
                        }
                    }
                    break;
                }
                case 2006: {
                    // The finally clears the wait flag even if hideLoadingScreen throws, so a
                    // later 2005 can show the screen again.
                    try {
                        editView.hideLoadingScreen();
                    } finally {
                        editView.setIsWaitDialog(false);
                    }
                    break;
                }
                case 2:
                    // Updates the barcode reader icon from the state in arg1
                    if (msg.arg1 == 2) {
                        editView.getHandler().obtainMessage(7, 0, 0).sendToTarget();
                    } else {
                        editView.getHandler().obtainMessage(7, 1, 0).sendToTarget();
                    }
                    break;
                case 4:
                    // msg.obj is the scanned text, and newlines are removed before it is written
                    // to each barcode property of the data object. Each property write posts a
                    // what 0, arg1 2008 message with no data, so two properties give two refresh
                    // passes.
                    String teststring = (String) msg.obj;
                    if (!TextUtils.isEmpty(teststring)) {
                        teststring = teststring.replace("\n", "");
                    }

                    final IHardware obsaraReceive = editView.getObsaraManager();
                    if (obsaraReceive != null) {
                        final ArrayList<String> arraystringnBarCodeProp = obsaraReceive.getBarcodeProp(editView.getDataObject());
                        if (arraystringnBarCodeProp != null) {
                            for (int nPos = 0; nPos < arraystringnBarCodeProp
                                    .size(); nPos++) {
                                FrameworkUtils.setDataObjectValue(editView, editView.getDataObject(), arraystringnBarCodeProp.get(nPos), teststring);
                                editView.getHandler().obtainMessage(
                                        0,
                                        2008, 0, null)
                                        .sendToTarget();
                            }
                        }
                    }
                    break;
                case 5:
                    // Same handling as what 4, but only when arg2 is non-zero; with arg2 0 the
                    // text is dropped.
                    if (msg.arg2 != 0) {
                        String readMessage = (String) msg.obj;
                        if (!TextUtils.isEmpty(readMessage)) {
                            readMessage = readMessage.replace("\n", "");
                        }
                        final ArrayList<String> arraystringnBarCodeProp;
                        final IHardware obsaraManager = editView.getObsaraManager();
                        if (obsaraManager != null) {
                            arraystringnBarCodeProp = obsaraManager.getBarcodeProp(editView.getDataObject());
                            if (arraystringnBarCodeProp != null) {
                                for (int nPos = 0; nPos < arraystringnBarCodeProp
                                        .size(); nPos++) {
                                    FrameworkUtils.setDataObjectValue(editView, editView.getDataObject(), arraystringnBarCodeProp.get(nPos), readMessage);
                                    editView.getHandler().obtainMessage(0, 2008, 0, null).sendToTarget();
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    editView.getObsaraManager().connectToDevice();
                    break;
                case 7:
                    // arg1 and arg2 go straight to showObsaraIcon; what 2 is one sender of this
                    // message.
                    editView.showObsaraIcon(msg.arg1, msg.arg2);
                    break;
                default:
                    // Any other what value is left entirely to the base handler.
                    editView.getSuperHandler().dispatchMessage(msg);
                    break;
            }
        } catch (Exception e) {
            // Catches exceptions from every branch, including the arg1 actions of what 0, so a
            // failing action also skips that message's base-handler dispatch. Exceptions inside
            // the 407 thread occur on another thread and are not caught here.
            editView.handleError(e);
        }
    }
}
