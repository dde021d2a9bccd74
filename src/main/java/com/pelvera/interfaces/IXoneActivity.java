/*
 * Main activity contract combining error handling, control lookup, destroyed, paused and
 * orientation state and permissions through its parent interfaces. On top it adds script-execution
 * state, progress and loading dialogs, frame, view and property animations, refresh by sets of
 * view ids, result code handling, lifecycle listeners, and access to the data collection, data
 * object, handler and window. Generic getters such as getProgressDialog let callers pick the
 * subtype; a mismatch fails as ClassCastException where the value is assigned.
 */
package com.pelvera.interfaces;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.pelvera.data.LoadingDialogStatus;

import java.io.File;
import java.util.HashSet;

public interface IXoneActivity extends IErrorHandler,
        IControlFinder,
        IDestroyed,
        IPermissionsManager,
        IActivity {
    boolean isExecutingScript();
    /**
     * Takes a second flag besides the new state, so each caller says whether the last-refresh
     * record is updated too.
     */
    void setIsExecutingScript(boolean isExecutingScript, boolean updateLastRefreshScript);
    void setProgressDialog(ProgressDialog dialog);

    <T extends ProgressDialog> T getProgressDialog();
    Integer getActivityID();
    IXoneViewDispatcher getDispatcher();
    IXoneCollection getDataCollection();
    Handler getHandler();
    void setPropSelected(String currentProp);

    String getPropSelected();

    void AnimateFrame(Context context, View view, IXoneObject activeObject, String animationType, boolean vertical, int durationInMiliseconds);
    void AnimateView(Context context, View viewHost, String animationXoneDefinition, String animation, boolean vertical, int durationInMiliseconds, int xOne, int yOne);
    void AnimateProp(Context context, View view, IXoneObject activeObject, String animation, boolean vertical, int durationInMiliseconds);
    void setSelectedView(View aView);
    void HandleErrors(int errorCode, CharSequence message, CharSequence extraData);
    void Refresh(final HashSet<String> aViewsIDCol);
    /**
     * Adds a CSS refresh flag; the other Refresh overload takes only the set of view ids.
     */
    void Refresh(boolean refreshCSS, final HashSet<String> aViewsIDCol);
    void runOnUiThread(Runnable runnable);
    void finishEditViewActivity();
    /**
     * Overload that takes an int argument named mvcPostLayout; the no-argument form takes none.
     */
    void finishEditViewActivity(int mvcPostLayout);

    void setResultCode(int resultCode);

    void editCustomObject(IXoneObject xoneAndroidObject);

    void editCustomObject(IXoneObject xoneAndroidObject, int codeImage);

    int relayout();

    int getResultCode();

    void UpdateDataObjecValue(IXoneObject selectedObject, String dataType, CharSequence selectedDate);

    void setRefreshChildren(boolean refreshChildren);

    void addLifecycleListener(IActivityLifecycleListener lifecyleListener);
    void removeLifecycleListener(IActivityLifecycleListener lifecyleListener);

    Intent getIntent();
    boolean isVisible();
    void setPhotoPath(File photoPath);

    /**
     * Sets the result code and intent in one call, unlike setResultCode, which takes only the
     * code.
     */
    void setResultCodeAndData(int mvcPostLayout, Intent newIntent);

    int getMaxScreenWidth();

    int getMaxScreenHeight();
    void setScrollSelected(int left, int top);

    Typeface getDefaultTypeface();

    File getPhotoOrVideoPath();

    /**
     * Marked deprecated; getDataObject returns the same IXoneObject type without the deprecation.
     */
    @Deprecated
    IXoneObject getCurrentXoneObject();

    IXoneObject getDataObject();

    void startReplicator();

    void showScriptDialogs(LoadingDialogStatus loadingDialogStatus);

    void hideScriptDialogs(LoadingDialogStatus loadingDialogStatus);

    /**
     * Takes open-ended Object varargs and may throw any Exception, so callers must catch broadly;
     * pickFile declares the same.
     */
    int showGroup(Object... extraParams) throws Exception;

    boolean isRefreshing();

    Context getApplicationContext();
    int pickFile(Object... parameters) throws Exception;

    ILoadingScreen getLoadingScreen();


    Window getWindow();

}
