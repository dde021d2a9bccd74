/*
 * WebView that remembers the last URL or data it was given and can prepare HTML before loading it.
 * With scale-to-fit on, it adds a viewport meta tag. With unescaping on, it reduces the data to
 * plain text, and it wraps anything not starting with "<html>" in an html/body shell. The flags
 * are read in loadData, so they must be set before the call. When locked, touches are refused and
 * the vertical scrollbar is hidden.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

public class ExtendedWebView extends WebView {
    private boolean bIsScaleToFit;
    private boolean bUnescapeCharacters;
    private boolean bLocked;
    private String sDataOrUrl;

    public ExtendedWebView(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ExtendedWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("ClickableViewAccessibility")
    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setScaleToFit(boolean bIsScaleToFit) {
        this.bIsScaleToFit = bIsScaleToFit;
    }

    public void setUnescapeCharacters(boolean bUnescapeCharacters) {
        this.bUnescapeCharacters = bUnescapeCharacters;
    }

    public void setLocked(boolean bLocked) {
        this.bLocked = bLocked;
        this.setVerticalScrollBarEnabled(!bLocked);
    }

    @Override
    public void loadUrl(String sDataOrUrl) {
        this.sDataOrUrl = sDataOrUrl;
        super.loadUrl(sDataOrUrl);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        sDataOrUrl = data;

        // replaceFirst matches only a literal lowercase "<html>". For example
        // "<html><body>x</body></html>" gains a head with the viewport tag, while data without
        // that tag is left for the wrapping step below.
        if (bIsScaleToFit && !sDataOrUrl.contains("meta name=\"viewport\"")) {
            sDataOrUrl = sDataOrUrl.replaceFirst("<html>",
                    "<html><head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        }

        if (bUnescapeCharacters) {
            // Html.fromHtml parses the markup and toString keeps only its text, so entities are
            // decoded and real tags dropped. For example "&lt;b&gt;" becomes "<b>".
            sDataOrUrl = Html.fromHtml(sDataOrUrl).toString();
        }

        // This also catches text produced by unescaping, so the result is wrapped again in a
        // minimal document.
        if (!sDataOrUrl.startsWith("<html>")) {
            wrapInEmptyHtml(bIsScaleToFit);
        }

        super.loadUrl("about:blank");
        super.loadData(sDataOrUrl, mimeType, encoding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unhandled, so a locked view neither scrolls nor reacts
        // to taps.
        if (bLocked) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Rebuilds sDataOrUrl as <html>[viewport head]<body>…</body></html>. fixedSize adds the same
     * viewport tag that loadData injects.
     */
    private void wrapInEmptyHtml(boolean fixedSize) {
        StringBuilder sb = new StringBuilder("<html>");
        if (fixedSize) {
            sb.append("<head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        }
        sb
                .append("<body>")
                .append(sDataOrUrl)
                .append("</body></html>");
        sDataOrUrl = sb.toString();
    }
}
