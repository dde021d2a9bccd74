/*
 * Holds a batch of detections as parallel arrays of class names, scores and boxes, plus two timing
 * values, and lets callers walk them as DetectionResult objects. The arrays are stored and
 * returned as passed, not copied, and index i of each array describes the same detection. size()
 * counts the boxes, and the iterator follows that count while reading names and scores at the same
 * index. The name and score arrays must therefore be at least as long as the box array.
 */
package com.pelvera.data;

import android.graphics.RectF;

import java.util.Iterator;

public class FullDetectionResults implements Iterable<DetectionResult> {
    final String[] sTopClassNames;
    final float[] nTopScores;
    final RectF[] detectionBoxes;
    private final long nModuleForwardDuration;
    private final long nAnalysisDuration;

    /**
     * Wraps a single detection in length-one arrays, so size() is 1 and iteration yields exactly
     * one result.
     */
    public FullDetectionResults(String sTopClassName, float nTopScore, RectF detectionBox, long nModuleForwardDuration, long nAnalysisDuration) {
        this.sTopClassNames = new String[]{ sTopClassName };
        this.nTopScores = new float[] { nTopScore };
        this.detectionBoxes = new RectF[] { detectionBox };
        this.nModuleForwardDuration = nModuleForwardDuration;
        this.nAnalysisDuration = nAnalysisDuration;
    }

    public FullDetectionResults(String[] sTopClassNames, float[] nTopScores, RectF[] detectionBoxes, long nModuleForwardDuration, long nAnalysisDuration) {
        this.sTopClassNames = sTopClassNames;
        this.nTopScores = nTopScores;
        this.detectionBoxes = detectionBoxes;
        this.nModuleForwardDuration = nModuleForwardDuration;
        this.nAnalysisDuration = nAnalysisDuration;
    }

    public String[] getTopClassNames() {
        return sTopClassNames;
    }

    public float[] getTopScores() {
        return nTopScores;
    }

    public long getModuleForwardDuration() {
        return nModuleForwardDuration;
    }

    public long getAnalysisDuration() {
        return nAnalysisDuration;
    }

    public RectF[] getDetectionBoxes() {
        return this.detectionBoxes;
    }

    @Override
    public String toString() {
        final StringBuilder oStringBuilder = new StringBuilder();
        oStringBuilder.append("Listing machine learning results");

        // Walks the name array, not the box array, and reads the score at each index. One result
        // "cat" with 0.9 prints "Class name: cat Score: 0.9" before the durations.
        if (this.sTopClassNames != null) {
            final int nResults = this.sTopClassNames.length;
            for (int i = 0; i < nResults; i++)
                oStringBuilder
                        .append("\nClass name: ")
                        .append(this.sTopClassNames[i])
                        .append(" Score: ")
                        .append(this.nTopScores[i]);

            if (nResults == 0)
                oStringBuilder.append("\nNo results");
        } else
            oStringBuilder.append("\nNo results (null)");

        return oStringBuilder
                .append("\nModule forward duration: ")
                .append(nModuleForwardDuration)
                .append("\nAnalysis duration: ")
                .append(nAnalysisDuration)
                .toString();
    }

    public int size() {
        if (this.detectionBoxes == null)
            return 0;

        return this.detectionBoxes.length;
    }

    public class DetectionsIterator implements Iterator<DetectionResult> {
        private int nCurrentIndex;

        DetectionsIterator() {
        }

        @Override
        public boolean hasNext() {
            // Same as nCurrentIndex < size(). With no boxes, size() is 0, so the first call
            // returns false.
            return this.nCurrentIndex <= size() - 1;
        }

        @Override
        public DetectionResult next() {
            // Does not check hasNext; a call past the end throws ArrayIndexOutOfBoundsException
            // from the array read.
            String sCurrentIndexClassName = sTopClassNames[nCurrentIndex];
            float nCurrentIndexTopScore = nTopScores[nCurrentIndex];
            RectF oCurrentIndexDetectionBox = detectionBoxes != null ? detectionBoxes[nCurrentIndex] : null;
            nCurrentIndex += 1;

            return new DetectionResult(sCurrentIndexClassName, nCurrentIndexTopScore, oCurrentIndexDetectionBox);
        }
    }

    @Override
    public DetectionsIterator iterator() {
        return new DetectionsIterator();
    }
}
