package com.google.android.cameraview.other;

/**
 * How the device is held.
 */
public enum DeviceOrientationValues {
    Portrait,
    Landscape,
    ReversePortrait,
    ReverseLandscape
}
