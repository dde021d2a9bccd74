/*
 * Handles messages for the map collection list activity, choosing the action from msg.arg1 rather
 * than msg.what. It refreshes the list adapter, reports errors, shows message dialogs, re-sorts
 * the collection, and reloads the collection in the background before showing a message.
 * Exceptions from any case go to the activity's handleError.
 */
package com.pelvera.android.framework.handlers;

import android.app.AlertDialog;
import android.os.Message;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MapCollListCollectionActivity;
import com.pelvera.android.framework.asynctasks.LoadCollectionAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;

import xone.utils.StringUtils;

public class MapCollListCollectionHandler extends WeakReferenceHandler<MapCollListCollectionActivity> {
    public MapCollListCollectionHandler(final MapCollListCollectionActivity context) {
        super(context);
    }

    @Override
    protected void handleMessage(final MapCollListCollectionActivity entryActivity, final Message msg) {
        try {
            final IXoneApp appData = xoneApp.getAppData();

            switch (msg.arg1) {
                case 100:
                    // The refreshing flag is true only while notifyAdapterDataChange runs.
                    entryActivity.setIsListViewRefreshing(true);
                    entryActivity.notifyAdapterDataChange();
                    entryActivity.setIsListViewRefreshing(false);
                    break;
                case 701:
                    entryActivity.HandleErrors(msg.getData().getInt("code"),
                            msg.getData().getString("title"),
                            msg.getData().getString("message"));
                    break;
                case 702: {
                    // Stops the running load and starts a new LoadCollectionAsyncTask for the
                    // activity's collection with the list adapter, max height and 30. It then
                    // falls into case 700, so the message dialog is shown after the reload begins.
                    // With no app data it returns before either step.
                    if (appData == null)
                        return;
                    entryActivity.stopProgressThread();
                    final IXoneCollection coll2 = appData.GetCollection(entryActivity.getCollName());
                    entryActivity.setProgressThread(new LoadCollectionAsyncTask(entryActivity, entryActivity.getListAdapter(), coll2, true, entryActivity.getMaxHeight(), 30));
                    entryActivity.getProgressThread().execute(new Boolean[]{Boolean.FALSE});
                    // Falls through to show the message dialog
                }
                case 700:
                    final int code = msg.getData().getInt("code");
                    final String title = msg.getData().getString("title");
                    final String message = msg.getData().getString("message");

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(entryActivity);
                    // Code 0 shows the info icon and any other code the alert icon; an empty title
                    // is not set, and OK only dismisses.
                    if (code == 0) {
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                    } else {
                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    }

                    if (!StringUtils.IsEmptyString(title)) dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(entryActivity.getString(R.string.aceptar),
                            new OnClickDialogDismissListener());
                    final AlertDialog exMessageDlg = dialog.create();
                    exMessageDlg.setOwnerActivity(entryActivity);
                    exMessageDlg.show();
                    break;
                case 101:
                    // Without app data the message is ignored; otherwise the sort string from the
                    // bundle is stored on the collection before startProgressThread is called.
                    if (appData == null)
                        return;
                    final String sort = msg.getData().getString("sort");
                    final IXoneCollection coll1 = appData.GetCollection(entryActivity.getCollName());
                    coll1.setSort(sort);
                    entryActivity.startProgressThread();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            entryActivity.handleError(e);
        }
    }
}
