/*
 * Starts speech recognition by posting a new RecognizeRunnable, built around the caller's
 * listener, through Utils.runOnUiThread.
 */
package com.pelvera.android.framework.features;

import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.runnables.RecognizeRunnable;
import com.pelvera.android.utils.Utils;

public class XOneSpeechRecognitionManager {

    private XOneSpeechRecognitionManager() {}

    public static void recognize(XOneSpeechRecognitionListener listener) throws InterruptedException {
        Utils.runOnUiThread(new RecognizeRunnable(listener));
    }

}
