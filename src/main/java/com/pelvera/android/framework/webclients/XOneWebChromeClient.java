/*
 * Connects a WebView's chrome events to the XOne activity that hosts it. File chooser requests,
 * from all four entry points, are handed with their callback to the last visible edit view, which
 * starts a chooser with request code 12666. Progress changes drive the wrapper view's progress
 * bar, and geolocation requests ask the user through a dialog. A full-screen custom view replaces
 * the activity's content until onHideCustomView swaps it back. Console messages go to a script
 * onconsolemessage handler when the data object defines one; otherwise, ERROR-level messages
 * become a WebViewException for the activity in debuggable builds.
 */
package com.pelvera.android.framework.webclients;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.exceptions.WebViewException;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.runnables.SetVisibilityRunnable;
import com.pelvera.android.runnables.UpdateProgressBarRunnable;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnConsoleMessage;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.CXoneNameValuePair;

public class XOneWebChromeClient extends WebChromeClient {
    /**
     * Wrapper view that supplies the progress bar, the property name used to look up script
     * events, and the Context that is cast to the activity.
     */
    private final XOneWebView vXoneWebView;
    /**
     * These three fields are set together by onShowCustomView and nulled by onHideCustomView,
     * which reads them without null checks, so a hide must only follow a show.
     */
    private View vFullScreenView;
    private ViewGroup vEditMainFrame;
    private FrameLayout vEditMainView;
    
    public XOneWebChromeClient(XOneWebView vXoneWebViewParam) {
        super();
        vXoneWebView = vXoneWebViewParam;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // getLastEditView may return null when no edit view is shown; the request is then logged
        // and dropped, and uploadMsg is not invoked here.
        XoneBaseActivity oActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();
        if (oActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
            return;
        }
        Intent oIntent = new Intent(Intent.ACTION_GET_CONTENT);
        oIntent.addCategory(Intent.CATEGORY_OPENABLE);
        oIntent.setType("*/*");

        // The callback is registered before the chooser starts, so it is already in place when the
        // result for request code 12666 comes back to this activity.
        oActivity.setWebViewFileCallback(uploadMsg, Uri.class);
        oActivity.startActivityForResult(Intent.createChooser(oIntent, "File Chooser"), 12666);      
    }
    
    /**
     * Takes a raw ValueCallback, so its type token is Object.class rather than Uri.class.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        XoneBaseActivity oActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();
        if (oActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
            return;
        }
        Intent oIntent = new Intent(Intent.ACTION_GET_CONTENT);
        oIntent.addCategory(Intent.CATEGORY_OPENABLE);
        oIntent.setType("*/*");

        oActivity.setWebViewFileCallback(uploadMsg, Object.class);
        oActivity.startActivityForResult(Intent.createChooser(oIntent, "File Chooser"), 12666);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        XoneBaseActivity oActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();
        if (oActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "openFileChooser(ValueCallback<Uri> valueCallback, String sAcceptType, String sCapture) invoked, but no edit view is visible. Ignoring");
            return;
        }
        Intent oIntent = new Intent(Intent.ACTION_GET_CONTENT);
        oIntent.addCategory(Intent.CATEGORY_OPENABLE);
        oIntent.setType("*/*");

        oActivity.setWebViewFileCallback(uploadMsg, Uri.class);
        oActivity.startActivityForResult(Intent.createChooser(oIntent, "File Chooser"), 12666);
    }

    /**
     * Returning false when no edit view exists tells WebView the chooser was not shown. Returning
     * true commits to answering filePathCallback later, which is left to the activity that
     * received it.
     */
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams)
    {
        XoneBaseActivity actualEditView = (XoneBaseActivity) xoneApp.get().getLastEditView();
        if (actualEditView == null)
            return false;

        actualEditView.setWebViewFileCallback(filePathCallback, Uri[].class);

        Intent oIntent = fileChooserParams.createIntent();
        actualEditView.startActivityForResult(oIntent, 12666);

        return true;
    }

    /**
     * Updates are posted to the WebView's queue, so the bar changes on the UI thread. At 100 the
     * final value is posted, the bar is hidden 50 ms later, and the page is scrolled to the top. A
     * value such as 40 only updates the bar.
     */
    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        ProgressBar oProgressBar = vXoneWebView.getProgressBar();

        if (newProgress == 100) {
            webView.post(new UpdateProgressBarRunnable(oProgressBar, newProgress));
            webView.postDelayed(new SetVisibilityRunnable(oProgressBar, View.GONE), 50);
            webView.scrollTo(0, 0);
        }
        else {
            webView.post(new UpdateProgressBarRunnable(oProgressBar, newProgress));
        }
    }

    /**
     * Each way of closing the dialog answers the callback once: OK grants access, while Cancel and
     * a back-press dismissal deny it. The third argument, false, means the decision is not kept
     * beyond the current page.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Ask the user before sharing the location with the page
        new AlertDialog.Builder(getContext())
                .setMessage("Allow " + origin + " to access your location?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    /**
     * Callback method
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // Store
        this.vFullScreenView = view;
        // Black fills any area the custom view's own content does not cover.
        this.vFullScreenView.setBackgroundColor(Color.BLACK);

        // The activity's content frame is reached through the wrapper's root view. Its first child
        // is taken to be the activity's own layout, which is hidden rather than removed so that it
        // can simply be shown again on hide.
        vEditMainView = (FrameLayout) vXoneWebView.getRootView().findViewById(android.R.id.content);
        vEditMainFrame = (ViewGroup) vEditMainView.getChildAt(0);

        // Hide XOne 
        vEditMainFrame.setVisibility(View.GONE);

        // Add the custom view to the activity's root layout.
        vFullScreenView.setVisibility(View.VISIBLE);
        vEditMainView.addView(vFullScreenView);
    }

    /**
     * Callback method
     */
    @Override
    public void onHideCustomView() {

        // Hide the custom view.
        vFullScreenView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        vEditMainFrame.setVisibility(View.VISIBLE);
        // The main frame is made visible before the custom view is detached. Clearing the
        // references afterwards lets the next onShowCustomView start fresh and stops holding the
        // full-screen view.
        vEditMainView.removeView(vFullScreenView);
        vFullScreenView = null;

        // Remove
        vEditMainFrame = null;
        vEditMainView = null;
    }

    /**
     * A script handler takes precedence over error reporting. When the data object defines
     * onconsolemessage for this web view's property, every message of any level is delivered to
     * it, and none reaches handleError.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        final IXoneActivity actualActivity = getActivity();
        IXoneObject dataObject = actualActivity.getDataObject();
        EventHolderList eventsList = null;

        if (dataObject != null)
            eventsList = dataObject.getEventCallback("onconsolemessage", vXoneWebView.getPropName());

        if (eventsList != null) {
            final String messageDesc = msg.message();
            final int lineNumber = msg.lineNumber();
            final String sourceID = msg.sourceId();
            final String messageLevel = msg.messageLevel().name();

            // The event object carries the message, line, source and level name, and is passed to
            // the script as a single parameter named e.
            final List<CXoneNameValuePair> eventParams = new ArrayList<>();
            EventOnConsoleMessage eventObj = new EventOnConsoleMessage(dataObject.getOwnerApp(),
                    dataObject, vXoneWebView.getPropName());

            eventObj.message = messageDesc;
            eventObj.lineNumber = lineNumber;
            eventObj.sourceId = sourceID;
            eventObj.messageLevel = messageLevel;
            eventParams.add(new CXoneNameValuePair("e", eventObj));

            EventCallbackAsyncTask eventTask = new EventCallbackAsyncTask(actualActivity, dataObject,
                    actualActivity.getHandler(), eventsList, eventParams.toArray(), null, null);
            // SERIAL_EXECUTOR runs console event tasks one after another in submission order.
            // executeOnExecutor only exists from Honeycomb on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                eventTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                eventTask.execute();
        } else if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Only errors are reported, warnings and other levels are ignored.
            // If onConsoleMessage() handler is setup we don't use the handleError() funcion.
            final String messageDesc = msg.message();
            final int lineNumber = msg.lineNumber();
            final String sourceID = msg.sourceId();

            final StringBuilder message = new StringBuilder();
            if (TextUtils.isEmpty(messageDesc))
                message.append("WebView error.");
            else
                message.append(messageDesc);

            message.append("\nIn line number: ").append(lineNumber);

            if (!TextUtils.isEmpty(sourceID))
                message.append("\nSource ID: ").append(sourceID);

            // Outside debuggable builds the text is built but discarded.
            if (Utils.isDebuggable(getContext()))
                handleError(new WebViewException(message));
        }

        // Both branches fall through to the base implementation's return value.
        return super.onConsoleMessage(msg);
    }
    
    public Context getContext() {
        return vXoneWebView.getContext();
    }

    /**
     * Assumes the web view's Context is an IXoneActivity; any other Context throws
     * ClassCastException here.
     */
    private IXoneActivity getActivity() {
        return (IXoneActivity) getContext();
    }

    /**
     * A null throwable is ignored. With an activity, the error goes to the activity's handleError;
     * otherwise only the stack trace is printed.
     */
    private void handleError(final Throwable throwable) {
        if (throwable == null)
            return;

        final IXoneActivity self = getActivity();
        if (self != null)
            self.handleError(throwable);

        else
        throwable.printStackTrace();
    }    
}
