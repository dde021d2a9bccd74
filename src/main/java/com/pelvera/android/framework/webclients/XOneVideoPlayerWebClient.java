package com.pelvera.android.framework.webclients;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

/**
 * Web client of an embedded video player: the player container is shown once the page has
 * loaded, and every link stays inside the player.
 */
public class XOneVideoPlayerWebClient extends WebViewClient {

    private final IXoneObject dataObject;
    private final String sPropName;
    private final WeakReference<ViewGroup> weakReferenceContainer;

    public XOneVideoPlayerWebClient(IXoneObject dataObject, String sPropName, ViewGroup vContainer) {
        this.dataObject = dataObject;
        this.sPropName = sPropName;
        this.weakReferenceContainer = new WeakReference<>(vContainer);
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getPropName() {
        return sPropName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ViewGroup vContainer = weakReferenceContainer.get();
        if (vContainer != null && vContainer.getVisibility() != View.VISIBLE)
            vContainer.setVisibility(View.VISIBLE);
    }
}
