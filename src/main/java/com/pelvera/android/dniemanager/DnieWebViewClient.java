/*
 * A WebViewClient decorator that answers TLS client certificate requests with the authentication
 * key and chain from the manager's current read result. Every other overridden callback goes to
 * the wrapped client, or to the WebViewClient default when no client was wrapped. The certificate
 * request itself is never forwarded, so a wrapped client's own handler for it is not called. The
 * read result is fetched again on each request, so a card read after this client was installed is
 * still used.
 */
package com.pelvera.android.dniemanager;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class DnieWebViewClient extends WebViewClient {
    /**
     * Used only in onReceivedClientCertRequest and dereferenced there without a null check, so it
     * must not be null.
     */
    private final DnieManager dnieManager;
    /**
     * May be null. Each forwarding method then falls back to the WebViewClient superclass
     * behaviour.
     */
    private final WebViewClient wrapped;

    public DnieWebViewClient(DnieManager dnieManager, WebViewClient wrapped) {

        this.dnieManager = dnieManager;
        this.wrapped = wrapped;
    }

    /**
     * Each path calls exactly one of cancel or proceed, which the WebView needs to finish the
     * handshake. For example, a read result with a private key but a null chain leads to cancel.
     * The single authentication certificate is not used here; only the chain is sent, exactly as
     * stored.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

        DnieReadResult dnieResult = dnieManager.getDnieReadResult();
        if (dnieResult == null) {
            request.cancel();
            return;
        }

        PrivateKey privateKey = dnieResult.getAuthenticationPrivateKey();
        X509Certificate[] dnieCertificateChain = dnieResult.getAuthenticationCertificateChain();

        if ((privateKey == null) || (dnieCertificateChain == null)) {
            request.cancel();
        } else {
            request.proceed(privateKey, dnieCertificateChain);
        }
    }

    /**
     * Returning true tells the WebView that the app handles this URL and the WebView will not load
     * it. The wrapped client decides, and with no wrapped client the superclass returns false. The
     * remaining overrides use the same pattern: forward to wrapped if present, otherwise to super.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        return (wrapped == null) ? super.shouldOverrideUrlLoading(view, url) : wrapped.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        return (wrapped == null) ? super.shouldOverrideUrlLoading(view, request) : wrapped.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        if (wrapped == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            wrapped.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (wrapped == null) {
            super.onPageFinished(view, url);
        } else {
            wrapped.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {

        if (wrapped == null) {
            super.onLoadResource(view, url);
        } else {
            wrapped.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {

        if (wrapped == null) {
            super.onPageCommitVisible(view, url);
        } else {
            wrapped.onPageCommitVisible(view, url);
        }
    }

    /**
     * A null response lets the WebView fetch the resource itself; any non-null response from the
     * wrapped client replaces the network response.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        return (wrapped == null) ? super.shouldInterceptRequest(view, url) : wrapped.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        return (wrapped == null) ? super.shouldInterceptRequest(view, request) : wrapped.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {

        if (wrapped == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            wrapped.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        if (wrapped == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            wrapped.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        if (wrapped == null) {
            super.onReceivedError(view, request, error);
        } else {
            wrapped.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        if (wrapped == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            wrapped.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {

        if (wrapped == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            wrapped.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

        if (wrapped == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            wrapped.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    /**
     * The superclass default cancels the load on an SSL error, so only a wrapped client can choose
     * to proceed.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        if (wrapped == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            wrapped.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * With no wrapped client, the default handler cancels the HTTP authentication request.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        if (wrapped == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            wrapped.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        return (wrapped == null) ? super.shouldOverrideKeyEvent(view, event) : wrapped.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

        if (wrapped == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            wrapped.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {

        if (wrapped == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            wrapped.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

        if (wrapped == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            wrapped.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Returning false, the superclass default, lets the system kill the app after the render
     * process is gone. A wrapped client must return true to survive this.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

        return (wrapped == null) ? super.onRenderProcessGone(view, detail) : wrapped.onRenderProcessGone(view, detail);
    }

    /**
     * Without a wrapped client, the default shows the safe browsing interstitial page through the
     * callback.
     */
    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {

        if (wrapped == null) {
            super.onSafeBrowsingHit(view, request, threatType, callback);
        } else {
            wrapped.onSafeBrowsingHit(view, request, threatType, callback);
        }
    }
}
