package com.pelvera.android.framework.activities;

/**
 * Edit view locked in portrait orientation (declared in the manifest with
 * android:screenOrientation="portrait").
 */
public class EditViewHyperPortrait extends EditViewHyper {
}
