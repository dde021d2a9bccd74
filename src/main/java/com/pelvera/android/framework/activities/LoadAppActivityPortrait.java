package com.pelvera.android.framework.activities;

/**
 * Application loading screen locked in portrait orientation (declared in the manifest with
 * android:screenOrientation="portrait").
 */
public class LoadAppActivityPortrait extends LoadAppActivity {
}
