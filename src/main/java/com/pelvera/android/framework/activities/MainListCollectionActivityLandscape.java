package com.pelvera.android.framework.activities;

/**
 * Collection list locked in landscape orientation (declared in the manifest with
 * android:screenOrientation="landscape").
 */
public class MainListCollectionActivityLandscape extends MainListCollectionActivity {
}
