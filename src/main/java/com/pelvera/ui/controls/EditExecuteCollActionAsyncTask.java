package com.pelvera.ui.controls;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;

import java.lang.ref.WeakReference;

/**
 * Runs a node of a collection (for example the calendar's "ondateselected") out of the UI
 * thread, with the given arguments; errors go to the activity.
 */
public class EditExecuteCollActionAsyncTask extends AsyncTask<Void, Void, Exception> {

    private final IXoneAndroidApp app;
    private final WeakReference<IXoneActivity> weakReferenceActivity;
    private final IXoneCollection dataCollection;
    private final Handler handler;
    private final String sNodeName;
    private final Object[] args;

    public EditExecuteCollActionAsyncTask(IXoneAndroidApp app, IXoneActivity activity, IXoneCollection dataCollection, Handler handler,
                                          String sNodeName, Object... args) {
        this.app = app;
        this.weakReferenceActivity = new WeakReference<>(activity);
        this.dataCollection = dataCollection;
        this.handler = handler;
        this.sNodeName = sNodeName;
        this.args = args;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        if (dataCollection == null || TextUtils.isEmpty(sNodeName))
            return null;
        try {
            dataCollection.ExecuteCollAction(sNodeName, null, args);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e == null)
            return;
        final IXoneActivity activity = weakReferenceActivity.get();
        if (activity != null)
            activity.handleError(e);
        else
            e.printStackTrace();
    }
}
