package com.pelvera.android.framework.handlers;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.BundleUtils;

/**
 * Default handler of every XoneBaseActivity. The "what" selects the action: messages and errors (700, 701), message boxes (705), the loading screen (2005,
 * 2006), the script progress dialog (1014, 1015), refreshes (2008, 2015), nodes asked by other
 * components (2022), EnsureVisible (1009) and closing the window (1000, 1002).
 */
public class XoneBaseActivityHandler extends WeakReferenceHandler<XoneBaseActivity> {

    public XoneBaseActivityHandler(XoneBaseActivity activity) {
        super(activity);
    }

    @Override
    protected void handleMessage(final XoneBaseActivity activity, final Message msg) {
        if (activity.isDestroyedCompat())
            return;
        try {
            // A what of 0 is a notification already handled by the activity's own handler, which
            // passes it on here too.
            if (msg.what == 0)
                return;
            handleCode(activity, msg.what, msg);
        } catch (Exception e) {
            activity.handleError(e);
        }
    }

    private static void handleCode(final XoneBaseActivity activity, int nCode, final Message msg) throws Exception {
        final Bundle bundle = msg.getData();
        switch (nCode) {
            case 700: {
                activity.setCodeMessage(bundle.getInt("code"));
                activity.setTitleMessage(bundle.getCharSequence("title"));
                activity.setTextMessage(bundle.getCharSequence("message"));
                activity.showDialog(2017);
                break;
            }
            case 701: {
                final Throwable throwable = BundleUtils.SafeGetSerializable(bundle, "throwable", null);
                final CharSequence message = bundle.getCharSequence("message");
                if (bundle.getBoolean("critical", false)) {
                    if (throwable != null)
                        activity.handleError(throwable);
                    else
                        activity.handleError(message != null ? message : "");
                } else {
                    activity.HandleErrors(bundle.getInt("code"), bundle.getCharSequence("title"), message != null ? message : "");
                }
                break;
            }
            case 705: {
                if (bundle.containsKey("objectId") || bundle.containsKey("templatename")) {
                    IXoneObject msgBoxObject = null;
                    if (bundle.containsKey("objectId"))
                        msgBoxObject = xoneApp.get().popMsgBoxObject(bundle.getInt("objectId"));
                    activity.showMessageBox(msgBoxObject, bundle.getString("templatename"), bundle.getString("title"), bundle.getString("message"));
                } else {
                    activity.showMessageBox(bundle.getInt("options"), bundle.getString("title"), bundle.getString("message"),
                            bundle.getString("sound"), bundle.getString("vibrate"), bundle.getInt("repeat"));
                }
                break;
            }
            case 2005: {
                if (!activity.getIsWaitDialog()) {
                    activity.setIsWaitDialog(true);
                    if (bundle.getBoolean("showwait", true))
                        activity.showLoadingScreen(bundle.getString("text"));
                }
                break;
            }
            case 2006: {
                try {
                    activity.hideLoadingScreen();
                } finally {
                    activity.setIsWaitDialog(false);
                }
                break;
            }
            case 1014: {
                activity.updateWaitDialog(bundle.getString("title"), bundle.getString("message"), bundle.getInt("value"));
                break;
            }
            case 1015: {
                activity.setMaxWaitDialog(bundle.getInt("max", -1));
                break;
            }
            case 2008:
            case 2015: {
                activity.Refresh(nCode == 2008, Utils.toHashSet(bundle.getStringArray("refreshFields")));
                break;
            }
            case 2022: {
                activity.doExecuteNodeFromMessage(msg);
                break;
            }
            case 1009: {
                final String sName = bundle.getString("name");
                if (!TextUtils.isEmpty(sName))
                    activity.EnsureVisible(activity.getDataObject(), sName, bundle.getString("type"));
                break;
            }
            case 1000: {
                activity.finishEditViewActivity();
                break;
            }
            case 1002: {
                activity.finishEditViewActivity(12);
                break;
            }
            case 1005: {
                activity.startReplicator();
                break;
            }
            default:
                break;
        }
    }
}
