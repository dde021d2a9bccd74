/*
 * Starts speech recognition for a listener, first asking for the audio recording permission if it
 * is missing. One SpeechRecognizer is kept in a static field and shared by every instance. The
 * constructor creates it on the UI thread if it is absent. run() checks the permission and then
 * calls startListening(). The static stopListening() destroys the recognizer and clears the field.
 */
package com.pelvera.android.framework.runnables;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.util.List;

public class RecognizeRunnable implements Runnable {
    /**
     * Shared by all instances; it is null until first created and null again after
     * stopListening().
     */
    private static SpeechRecognizer recognizer = null;
    private final XOneSpeechRecognitionListener listener;

    public RecognizeRunnable(XOneSpeechRecognitionListener listener) throws InterruptedException {
        // The creation is wrapped in a RunnableWithException and passed to
        // Utils.runOnUiThreadAndWait, whose return value is stored; that wait is why the
        // constructor can throw InterruptedException.
        if (recognizer == null)
            recognizer = Utils.runOnUiThreadAndWait(new RunnableWithException<SpeechRecognizer>() {

                @Override
                public void run() {
                    setResult(SpeechRecognizer.createSpeechRecognizer(xoneApp.getContext()));
                }
            });
        this.listener = listener;
    }

    @Override
    public void run() {
        IXoneActivity xoneActivity = listener.getActivity();
        if (xoneActivity == null)
            return;

        Context context = (Context) xoneActivity;
        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.RECORD_AUDIO)) {
            startListening();
        } else {
            PermissionsRequestTask permissionsRequestTask = new PermissionsRequestTask(true, 8002, context.getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.RECORD_AUDIO) {
                @Override
                public void onPermissionsGranted(List<String> permissions) {
                    startListening();
                }

                // A refused permission leaves recognition unstarted and reports nothing.
                @Override
                public void onPermissionsDenied(List<String> permissions) {
                }
            };

            try {
                // An exception while issuing the permission request goes to the activity's error
                // handler instead of escaping run().
                xoneActivity.requestNeededPermissions(permissionsRequestTask);
            } catch (Exception e) {
                xoneActivity.handleError(e);
            }
        }
    }

    void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Optional extras are added only when meaningful: partial results only if the listener
        // handles them, a silence timeout only above 0 (0 or -1 leaves the extra out), and a
        // language only if it is non-empty.
        if (listener.hasOnPartialResults())
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        long timeoutAfterSilence = listener.getTimeoutAfterSilence();
        if (timeoutAfterSilence > 0)
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, timeoutAfterSilence);

        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, xoneApp.getContext().getPackageName());

        String language = listener.getLanguage();
        if (!TextUtils.isEmpty(language))
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        // Recreates the recognizer if stopListening() cleared it after construction; this creation
        // runs on whichever thread calls startListening(), not through the UI-thread wait.
        if (recognizer == null)
            recognizer = SpeechRecognizer.createSpeechRecognizer(xoneApp.getContext());
        // The listener is set again on every start, so the instance that started last receives the
        // shared recognizer's callbacks.
        recognizer.setRecognitionListener(listener);
        recognizer.startListening(intent);
    }

    public static void stopListening() {
        if (recognizer == null)
            return;

        recognizer.stopListening();
        recognizer.destroy();
        // A destroyed recognizer cannot be reused, so let the next instance create a new one
        recognizer = null;
    }
}
