package com.pelvera.absclass;

import android.view.View;

/**
 * A frame whose background image is loaded again at full quality once the screen is built: the
 * frame's view, the image and the size it is shown at.
 */
public class FrameBitmapData {
    public final View frameView;
    public final String frameName;
    public final String executionPath;
    public final String imageBackground;
    public final int width;
    public final int height;

    public FrameBitmapData(View frameView, String frameName, String executionPath, String imageBackground, int width, int height) {
        this.frameView = frameView;
        this.frameName = frameName;
        this.executionPath = executionPath;
        this.imageBackground = imageBackground;
        this.width = width;
        this.height = height;
    }
}
