package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

/**
 * A failed login: runs the "login-fail" node of the login collection, or, without one, tells
 * the user the error.
 */
public class LoginFailAsyncTask extends AsyncTask<Void, Void, Exception> {

    private final WeakReference<mainEntry> weakReferenceActivity;
    private final IXoneCollection loginCollection;
    private final int nOption;
    private final String sErrorDescription;
    private boolean bNodeExecuted;

    public LoginFailAsyncTask(mainEntry activity, IXoneCollection loginCollection, int nOption, String sErrorDescription) {
        this.weakReferenceActivity = new WeakReference<>(activity);
        this.loginCollection = loginCollection;
        this.nOption = nOption;
        this.sErrorDescription = sErrorDescription;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            final IXoneObject loginObject = loginCollection.get(nOption);
            if (loginObject != null && loginObject.GetNode("login-fail") != null)
                bNodeExecuted = loginObject.ExecuteNode("login-fail");
            else
                bNodeExecuted = loginCollection.ExecuteCollAction("login-fail");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        final mainEntry activity = weakReferenceActivity.get();
        if (activity == null)
            return;
        activity.setIsInLoginProccess(false);
        if (e != null)
            activity.handleError(e);
        else if (!bNodeExecuted)
            activity.handleError(sErrorDescription);
    }
}
