package com.pelvera.android.browser.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The file browser kept in portrait orientation, launched while the calling activity is portrait so
 * that picking a file doesn't rotate the screen. The manifest entry also locks the orientation.
 */
public class XoneFileBrowserPortrait extends XoneFileBrowser {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
