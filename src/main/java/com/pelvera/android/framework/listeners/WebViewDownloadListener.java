package com.pelvera.android.framework.listeners;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Files a web view asks to download are handed to the system download manager, into the
 * public downloads folder.
 */
public class WebViewDownloadListener implements DownloadListener {

    private final WeakReference<Context> weakReferenceContext;

    public WebViewDownloadListener(Context context) {
        this.weakReferenceContext = new WeakReference<>(context);
    }

    @Override
    public void onDownloadStart(String sUrl, String sUserAgent, String sContentDisposition, String sMimeType, long nContentLength) {
        Context context = weakReferenceContext.get();
        if (context == null)
            return;
        try {
            String sFileName = URLUtil.guessFileName(sUrl, sContentDisposition, sMimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl));
            request.setMimeType(sMimeType);
            String sCookies = CookieManager.getInstance().getCookie(sUrl);
            if (!TextUtils.isEmpty(sCookies))
                request.addRequestHeader("Cookie", sCookies);
            request.addRequestHeader("User-Agent", sUserAgent);
            request.setTitle(sFileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null)
                manager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
