package com.pelvera.android.framework.activities;

/**
 * Edit view locked in landscape orientation (declared in the manifest with
 * android:screenOrientation="landscape").
 */
public class EditViewHyperLandscape extends EditViewHyper {
}
