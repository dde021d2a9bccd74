package com.pelvera.android.framework.activities;

/**
 * Collection list locked in portrait orientation (declared in the manifest with
 * android:screenOrientation="portrait").
 */
public class MainListCollectionActivityPortrait extends MainListCollectionActivity {
}
