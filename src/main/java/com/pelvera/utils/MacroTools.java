package com.pelvera.utils;

import android.app.Activity;
import android.content.Intent;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Carries out the macros scripts put in their error text.
 */
public class MacroTools {
    private static final String LOGIN_NEWUSER = "##LOGIN_NEWUSER##";
    private static final String LOGIN_NEWPASS = "##LOGIN_NEWPASS##";
    private static final String LOGIN_COLL_OBJECT_INDEX = "##LOGIN_COLL_OBJECT_INDEX##";
    /** The result a login screen returns when the user is to be logged on. */
    private static final int RESULT_LOGIN = 10;

    private MacroTools() {
    }

    /**
     * ##LOGIN_START## from a login screen's object: logs on with the user and password the script
     * left in the object's ##LOGIN_NEWUSER## and ##LOGIN_NEWPASS## variables.
     */
    public static void handleLoginStartMacro(IXoneObject dataObject, String sError, IXoneActivity activity) {
        if (dataObject == null)
            return;
        startLogin(dataObject.getVariables(LOGIN_NEWUSER), dataObject.getVariables(LOGIN_NEWPASS),
                dataObject.getVariables(LOGIN_COLL_OBJECT_INDEX), activity);
    }

    /**
     * As the object form, with the variables read from the collection.
     */
    public static void handleLoginStartMacro(IXoneCollection dataCollection, String sError, IXoneActivity activity) {
        if (dataCollection == null)
            return;
        startLogin(dataCollection.getVariables(LOGIN_NEWUSER), dataCollection.getVariables(LOGIN_NEWPASS),
                dataCollection.getVariables(LOGIN_COLL_OBJECT_INDEX), activity);
    }

    /**
     * A login screen is closed with the login result and the values, for the main screen to log
     * on; without such a screen the log on starts at once.
     */
    private static void startLogin(Object user, Object pass, Object index, IXoneActivity activity) {
        final String sUser = StringUtils.SafeToString(user, null);
        final String sPass = StringUtils.SafeToString(pass, null);
        final int nIndex = NumberUtils.SafeToInt(index, -1);
        if (activity instanceof Activity) {
            final Activity screen = (Activity) activity;
            final Intent data = new Intent();
            data.putExtra(LOGIN_NEWUSER, sUser);
            data.putExtra(LOGIN_NEWPASS, sPass);
            data.putExtra(LOGIN_COLL_OBJECT_INDEX, nIndex);
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screen.setResult(RESULT_LOGIN, data);
                    screen.finish();
                }
            });
            return;
        }
        final xoneApp app = xoneApp.get();
        if (app != null)
            app.doCustomLogin(sUser, sPass, nIndex);
    }
}
