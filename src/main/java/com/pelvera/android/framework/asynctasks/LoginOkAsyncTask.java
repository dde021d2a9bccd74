package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

/**
 * Runs the "login-ok" node of the chosen login object and then opens the application: the
 * entry point when there is one, otherwise the menu wizard.
 */
public class LoginOkAsyncTask extends AsyncTask<Void, Void, Exception> {

    private final WeakReference<mainEntry> weakReferenceActivity;
    private final IXoneCollection loginCollection;
    private final int nOption;

    public LoginOkAsyncTask(mainEntry activity, IXoneCollection loginCollection, int nOption) {
        this.weakReferenceActivity = new WeakReference<>(activity);
        this.loginCollection = loginCollection;
        this.nOption = nOption;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        try {
            final IXoneObject loginObject = loginCollection.get(nOption);
            if (loginObject != null)
                loginObject.ExecuteNode("login-ok");
            else
                loginCollection.ExecuteCollAction("login-ok");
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
        if (e != null) {
            activity.handleError(e);
            return;
        }
        try {
            xoneApp.get().bLoginFinished = true;
            if (activity.doInitMainMenu())
                activity.doShowEntryPoint();
            else
                activity.doShowAppWizard();
        } catch (Exception ex) {
            activity.handleError(ex);
        }
    }
}
