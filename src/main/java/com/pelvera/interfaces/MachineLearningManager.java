/*
 * Declares a detector that loads a model file with its labels and runtime options, sets the input
 * tensor size and analyzes a bitmap into FullDetectionResults.
 */
package com.pelvera.interfaces;

import com.pelvera.data.FullDetectionResults;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public interface MachineLearningManager {
    void loadModel(File modelFile, File labelsFile, int anchorsResId, boolean isQuantized, boolean useNNAPI, boolean useGPU) throws IOException, JSONException;

    void setInputTensorSize(int i);

    FullDetectionResults analyze(Object oBitmap);
}
