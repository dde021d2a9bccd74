/*
 * Steers a WebView's navigation and requests according to the settings of its XOneWebView parent.
 * Depending on those settings and the link's extension, a clicked link goes to a script
 * link-handler node, loads in place, or opens in another app through ACTION_VIEW. Load errors
 * blank the page when an error image is set, and HTTP authentication uses stored credentials once
 * or else shows a reusable dialog. Client certificate requests are wrapped as
 * ScriptClientCertRequest and passed to a script function registered through
 * setOnClientCertificateRequest, which invokeCallback runs with the script variable self bound to
 * the registered object.
 */
package com.pelvera.android.framework.webclients;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.dialogs.WebAuthDialog;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.runnables.SetVisibilityRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class XOneWebClient extends WebViewClient {

    /**
     * Exposes one non-null ClientCertRequest to scripts and forwards every script call to it.
     */
    @ScriptAllowed
    public static class ScriptClientCertRequest {
        private final ClientCertRequest request;

        public ScriptClientCertRequest(ClientCertRequest value) {
            if (value == null)
                throw new IllegalArgumentException("request == null");

            request = value;
        }

        /**
         * Expects exactly two arguments, checked by CheckIncorrectParamCount: a ScriptPrivateKey
         * and an array of ScriptCertificate. They are unwrapped into a PrivateKey and an
         * X509Certificate array in the same order, so WebView receives the chain in the order the
         * script gives it. Other argument types fail with ClassCastException.
         */
        @ScriptAllowed
        public void proceed(Object... params) {
            Utils.CheckIncorrectParamCount("Proceed", params, 2);

            // @formatter:off
            ScriptPrivateKey scriptPrivateKey = (ScriptPrivateKey) params[0];
            ScriptCertificate[] scriptCerts = (ScriptCertificate[]) params[1];

            PrivateKey privateKey = scriptPrivateKey.getObject();

            final int certsCount = scriptCerts.length;

            X509Certificate[] certs = new X509Certificate[certsCount];

            for(int i = 0; i < certsCount; i++)
                certs[i] = scriptCerts[i].getObject();
            // @formatter:on

            request.proceed(privateKey, certs);
        }

        @ScriptAllowed
        public void cancel() {
            request.cancel();
        }

        @ScriptAllowed
        public void ignore() {
            request.ignore();
        }

        /**
         * A null key-type list becomes an empty array, so scripts always receive an array.
         */
        @ScriptAllowed
        public NativeArray getKeyTypes() {

            String[] keyTypes = request.getKeyTypes();
            if (keyTypes == null)
                keyTypes = new String[0];

            return TypeConverter.toJavascript(keyTypes);
        }

        /**
         * A null host is returned to scripts as an empty string.
         */
        @ScriptAllowed
        public String getHost() {
            String host = request.getHost();
            if (host == null)
                host = "";

            return host;
        }

        @ScriptAllowed
        public int getPort() {
            return request.getPort();
        }
    }

    private final XOneWebView vXoneWebView;
    /**
     * Created on the first auth request that has no stored credentials, then refreshed with the
     * new host, realm and handler on later ones, so each client keeps one dialog instance.
     */
    private WebAuthDialog webAuthDialog;

    /**
     * Bound to the script variable self while the certificate callback runs; set together with the
     * function.
     */
    private IXoneObject selfObject;
    /**
     * When null, certificate requests get the default WebViewClient handling.
     */
    private Function jsOnClientCertificateRequest;

    /**
     * Constructor
     *
     * @param vXoneWebViewParam - The actual webview which will use this WebViewClient.
     */
    public XOneWebClient(XOneWebView vXoneWebViewParam) {
        super();
        vXoneWebView = vXoneWebViewParam;
    }

    /**
     * Exceptions thrown by the script go to handleError. Answering the request with proceed,
     * cancel or ignore is left to the script.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (jsOnClientCertificateRequest == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }

        try {
            invokeCallback(jsOnClientCertificateRequest, new ScriptClientCertRequest(request));
        } catch (Exception innerEx) {
            handleError(innerEx);
        }
    }

    /**
     * Checks run in priority order: the link handler node, then handleLinks, then the extension
     * list. Every handled path returns true, so WebView does not load the URL itself. If any step
     * throws, for example when startActivity finds no app for the URL, the error is reported and
     * false lets WebView load the URL normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView vWebView, String sURL)  {
        try {

            // This local shadows the field and is taken from the WebView being navigated.
            XOneWebView vXoneWebView = getXoneWebView(vWebView);

            // Custom LinkHandlerNode Handler
            if (!TextUtils.isEmpty(vXoneWebView.getLinkHandlerCallbackNode())) {
                doCustomLinkHandlerNode(vWebView, sURL);
                return true;
            }

            // Load every link inside the web view
            if (vXoneWebView.getHandleLinks()) {
                doLoadUrl(vWebView, sURL);
                return true;
            }

            // Without a list of handled extensions, open links externally
            if (vXoneWebView.getHandleLinkExtensions() == null) {
                doOpenUrl(sURL);
                return true;
            }

            // If is an Extension that must be handled then open it externally
            if (isExtensionHandled(vWebView, sURL))
                doOpenUrl(sURL);
            else
                doLoadUrl(vWebView, sURL);

            return true;
        }
		catch(Exception e){
            handleError(e);
			return false;
		}
    }

    /**
     * When an error image is configured, the WebView is hidden and its content replaced with an
     * empty page. Exceptions here are only printed.
     */
    @Override
    public void onReceivedError(WebView vWebView, int iErrCode, String sDescription, String sFailingUrl) {
        try {
            XOneWebView vXoneWebView = getXoneWebView(vWebView);
            if (!TextUtils.isEmpty(vXoneWebView.getErrorImage())) {
                vWebView.setVisibility(View.GONE);
                vWebView.loadData("", "text/html", "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Credentials go to the handler when either one is non-empty; for example, user u with an
     * empty password still proceeds. Clearing them afterwards means a second challenge on the same
     * view, such as after a rejected password, falls to the dialog.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        XOneWebView oXOneWebView = getXoneWebView(view);
        final String sUsername = oXOneWebView.getUserName();
        final String sPassword = oXOneWebView.getPassword();

        if (TextUtils.isEmpty(sUsername) && TextUtils.isEmpty(sPassword)) {
            // No stored credentials, ask the user for them
            if (webAuthDialog == null)
                webAuthDialog = new WebAuthDialog(oXOneWebView.getContext(), host, realm, handler);
            else
                webAuthDialog.refresh(host, realm, handler);

            webAuthDialog.show();
        }
        else {
            // Use the stored username and password once, then reset them
            handler.proceed(sUsername, sPassword);
            oXOneWebView.setUserName(null);
            oXOneWebView.setPassword(null);
        }
    }

    /**
     * The WebView's direct parent must be the XOneWebView; any other parent throws
     * ClassCastException.
     */
    private static XOneWebView getXoneWebView(WebView view) {
        return (XOneWebView) view.getParent();
    }

    /**
     * Runs the configured node on a new thread with the clicked URL as its only argument, so
     * navigation is left entirely to that node.
     */
    private void doCustomLinkHandlerNode(WebView vWebView, String sURL) {

        XOneWebView vXoneWebView = getXoneWebView(vWebView);

        EditViewExecuteNode.getThread((XoneBaseActivity) vXoneWebView.getContext(), vXoneWebView.getDataObject(),
                vXoneWebView.getUiHandler(), vXoneWebView.getLinkHandlerCallbackNode(), 0, false, new Object[]{sURL}, null).start();
    }

    private boolean isExtensionHandled(WebView vWebView, String sURL) {
        if (TextUtils.isEmpty(sURL))
            return false;

        XOneWebView oXOneWebView = getXoneWebView(vWebView);
        if (oXOneWebView.getHandleLinkExtensions() == null)
            return false;

        if (oXOneWebView.getHandleLinkExtensions().length == 0)
            return false;

        for (String extension : oXOneWebView.getHandleLinkExtensions()) {
            if (sURL.endsWith(extension))
                return true;
        }

        return false;
    }

    /**
     * The progress bar is made visible before loading starts, and the chrome client's
     * onProgressChanged hides it again at 100.
     */
    private void doLoadUrl(WebView vWebView, String sURL) {
        XOneWebView oXOneWebView = getXoneWebView(vWebView);

        ProgressBar oProgressBar = oXOneWebView.getProgressBar();

        if (oProgressBar != null)
            oXOneWebView.post(new SetVisibilityRunnable(oProgressBar, View.VISIBLE));

        vWebView.loadUrl(sURL);
    }

    // Open a web page of a specific URL
    private void doOpenUrl(String sURL) {
        // The last edit view serves as the Context for an ACTION_VIEW intent that lets another app
        // open the URL. A null URL or a missing activity is logged and dropped.
        if (sURL == null) {
            Utils.DebugLog("XOneAndroidFramework", "doOpenUrl(): Empty url argument");
            return;
        }
        FragmentActivity oActivity = xoneApp.get().getLastEditView();

        if (oActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "doOpenUrl(): Cannot open url " + sURL + ", activity is null");
            return;
        }

        Intent oIntent = new Intent();
        oIntent.setAction(Intent.ACTION_VIEW);
        oIntent.setData(Uri.parse(sURL));
        oActivity.startActivity(oIntent);
    }

    //region ClientCertificateRequest
    public void setOnClientCertificateRequest(IXoneObject selfObject, Function jsOnClientCertificateRequest) {
        this.selfObject = selfObject;
        this.jsOnClientCertificateRequest = jsOnClientCertificateRequest;
    }

    /**
     * Without a parent scope, the function runs with no self binding. Otherwise the scope's
     * previous self is saved, replaced by selfObject for the call, and restored in finally, so an
     * exception in the script does not leave self pointing at selfObject.
     */
    public void invokeCallback(final Function jsCallback, Object... oParam) {
        final Scriptable self = jsCallback.getParentScope();
        if (self == null) {
            XOneJavascript.run(jsCallback, oParam);
            return;
        }

        final Object oldSelf = ScriptableObject.getProperty(self,"self");
        ScriptableObject.putProperty(self, "self", selfObject);

        try {
            XOneJavascript.run(jsCallback, oParam);
        } finally {
            ScriptableObject.putProperty(self, "self", oldSelf);
        }
    }
    //endregion

    //region Support
    public Context getContext() {
        return vXoneWebView.getContext();
    }

    /**
     * Assumes the web view's Context is an IXoneActivity; any other Context throws
     * ClassCastException.
     */
    private IXoneActivity getActivity() {
        return (IXoneActivity) getContext();
    }

    /**
     * A null throwable is ignored; otherwise the error goes to the activity, or its stack trace is
     * printed when there is none.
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
    //endregion
}
