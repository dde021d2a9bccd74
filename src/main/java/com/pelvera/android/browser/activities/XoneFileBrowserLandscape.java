package com.pelvera.android.browser.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The file browser kept in landscape orientation, launched while the calling activity is landscape so
 * that picking a file doesn't rotate the screen. The manifest entry also locks the orientation.
 */
public class XoneFileBrowserLandscape extends XoneFileBrowser {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
