package com.pelvera.android.framework.activities;

/**
 * Application loading screen locked in landscape orientation (declared in the manifest with
 * android:screenOrientation="landscape").
 */
public class LoadAppActivityLandscape extends LoadAppActivity {
}
