/*
 * Immutable value for one detection: a class label, its score and its bounding box, built per
 * index by the FullDetectionResults iterator.
 */
package com.pelvera.data;

import android.graphics.RectF;

@SuppressWarnings("unused")
public class DetectionResult {
    private final String sClassName;
    private final float nTopScore;
    private final RectF detectionBox;

    public DetectionResult(String sClassName, float nTopScore, RectF detectionBox) {
        this.sClassName = sClassName;
        this.nTopScore = nTopScore;
        this.detectionBox = detectionBox;
    }

    public String getClassName() {
        return this.sClassName;
    }

    public float getTopScore() {
        return this.nTopScore;
    }

    public RectF getDetectionBox() {
        return this.detectionBox;
    }
}
