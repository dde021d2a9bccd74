/*
 * Bridges Android speech-recognizer events into the app's script and data layers, in one of two
 * modes chosen by the constructor. In binding mode, the best recognition result, or an empty
 * string on error, is written into a property of a data object and into an EditText found by tag.
 * In script mode, each recognizer event is forwarded to an optional Rhino function, with the
 * script global "self" pointing at a chosen object. Callbacks and property writes are wrapped in a
 * SpeechRecognitionCallbackThread and queued on AsyncTask.SERIAL_EXECUTOR, so they run one at a
 * time, in submission order, off the recognizer's thread. The activity is held only weakly and
 * receives errors while it is still alive and not destroyed; otherwise the stack trace is printed.
 */
package com.pelvera.android.framework.listeners;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.XoneDataObject;
import xone.utils.BundleUtils;

public class XOneSpeechRecognitionListener implements RecognitionListener {

    /**
     * Name of the property that receives the result in binding mode; null in script mode.
     */
    private final String sTargetProperty;
    /**
     * dataObject is set only by the binding constructor and selfObject only by the script
     * constructor, where it may be null; the other one is always null.
     */
    private final IXoneObject selfObject, dataObject;
    /**
     * Held weakly so a pending recognition does not keep a finished activity alive; every use goes
     * through getActivity().
     */
    private final WeakReference<IXoneActivity> weakReferenceActivity;
    private final String sLanguage;
    /**
     * Only stored and exposed through getTimeoutAfterSilence(); nothing in this class reads it.
     */
    private final long nTimeoutAfterSilence;
    /**
     * Any of these may be null; invokeCallback silently skips a null function, so unset events are
     * no-ops.
     */
    private final Function jsOnRecognize, jsOnError, jsOnReadyForSpeech, jsOnBeginningOfSpeech, jsOnRmsChanged, jsOnBufferReceived, jsOnEndOfSpeech, jsOnPartialResults, jsOnEvent;
    /**
     * Equal to the target property in binding mode; setPropertyValue looks up the on-screen view
     * carrying this tag.
     */
    private final String sTag;

    /**
     * Non-null once onResults has run, which makes later onResults calls on the same instance
     * return early.
     */
    private Bundle lastResultsBundle;

    /**
     * Binding-mode constructor: all script functions are null, so only onResults and onError have
     * an effect. A null activity or data object, or a null or empty property name, throws
     * NullPointerException.
     */
    public XOneSpeechRecognitionListener(IXoneActivity activity, XoneDataObject dataObject, String targetProperty, long timeoutAfterSilence) {
        if (activity == null) {
            throw new NullPointerException("activity == null");
        }
        if (dataObject == null) {
            throw new NullPointerException("dataObject == null");
        }

        if (TextUtils.isEmpty(targetProperty)) {
            throw new NullPointerException("sTargetProperty == null");
        }

        this.weakReferenceActivity = new WeakReference<>(activity);
        this.dataObject = dataObject;
        this.selfObject = null;

        this.sTargetProperty = targetProperty;
        this.sTag = targetProperty;//Identificador del control que hizo la llamada.
        this.nTimeoutAfterSilence = timeoutAfterSilence;

        this.sLanguage = "";
        this.jsOnEvent = this.jsOnEndOfSpeech = this.jsOnError = this.jsOnBeginningOfSpeech = this.jsOnBufferReceived = this.jsOnReadyForSpeech = this.jsOnRecognize = this.jsOnRmsChanged = this.jsOnPartialResults = null;
    }

    /**
     * Script-mode constructor: only the activity is checked; self, language and every function may
     * be null.
     */
    public XOneSpeechRecognitionListener(IXoneActivity activity, IXoneObject self, String sLanguage, long nTimeoutAfterSilence, Function onRecognize, Function onError, Function onReadyForSpeech, Function onBeginningOfSpeech, Function onRmsChanged, Function onBufferReceived, Function onEndOfSpeech, Function onPartialResults, Function onEvent) {
        super();
        if (activity == null) {
            throw new NullPointerException("activity == null");
        }

        this.weakReferenceActivity = new WeakReference<>(activity);
        this.dataObject = null;
        this.selfObject = self;

        this.sTargetProperty = null;
        this.sTag = null;

        this.sLanguage = sLanguage;
        this.nTimeoutAfterSilence = nTimeoutAfterSilence;
        this.jsOnRecognize = onRecognize;
        this.jsOnError = onError;
        this.jsOnReadyForSpeech = onReadyForSpeech;
        this.jsOnBeginningOfSpeech = onBeginningOfSpeech;
        this.jsOnRmsChanged = onRmsChanged;
        this.jsOnBufferReceived = onBufferReceived;
        this.jsOnEndOfSpeech = onEndOfSpeech;
        this.jsOnPartialResults = onPartialResults;
        this.jsOnEvent = onEvent;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Utils.DebugLog("XOneAndroidFramework", "onReadyForSpeech()");
        try {
            // The raw params bundle is wrapped so the script can read it; a null bundle is passed
            // to the wrapper unchanged.
            invokeCallback(this.jsOnReadyForSpeech, new ScriptBundleWrapper(params));
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Utils.DebugLog("XOneAndroidFramework", "onBeginningOfSpeech()");
        try {
            invokeCallback(this.jsOnBeginningOfSpeech);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Utils.DebugLog("XOneAndroidFramework", "onRmsChanged()");
        try {
            invokeCallback(this.jsOnRmsChanged, rmsdB);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Utils.DebugLog("XOneAndroidFramework", "onBufferReceived()");
        try {
            // The audio bytes are converted to a script value before being queued, even when no
            // buffer callback is set.
            invokeCallback(this.jsOnBufferReceived, TypeConverter.toJavascript(buffer));
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onEndOfSpeech() {
        Utils.DebugLog("XOneAndroidFramework", "onEndOfSpeech()");
        try {
            invokeCallback(this.jsOnEndOfSpeech);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Utils.DebugLog("XOneAndroidFramework", "onPartialResults()");
        try {
            // Missing keys fall back to empty lists, so a bundle without partial text yields empty
            // strings instead of failing.
            List<String> list = BundleUtils.SafeGetStringArrayList(partialResults, SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>());
            List<String> unstableTextList = BundleUtils.SafeGetStringArrayList(partialResults, "android.speech.extra.UNSTABLE_TEXT", new ArrayList<>());

            // Joins the candidates with single spaces and trims the trailing one, e.g. ["hello",
            // "world"] gives "hello world" and an empty list gives "".
            StringBuilder builder = new StringBuilder();
            for(String item : list) {
                builder.append(item).append(" ");
            }
            StringBuilder unstableTextBuilder = new StringBuilder();
            for(String item : unstableTextList) {
                unstableTextBuilder.append(item).append(" ");
            }

            // The script receives a plain object with two string fields, "results" and
            // "unstableText".
            NativeObject bundle = new NativeObject();
            RhinoUtils.SafePutString(bundle, "results", builder.toString().trim());
            RhinoUtils.SafePutString(bundle, "unstableText", unstableTextBuilder.toString().trim());

            this.invokeCallback(this.jsOnPartialResults, bundle);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Utils.DebugLog("XOneAndroidFramework", "onEvent()");
        try {
            // With a null bundle the event type is not added, and the script receives the wrapper
            // of null.
            if (params != null) {
                params.putInt("eventType", eventType);
            }
            invokeCallback(this.jsOnEvent, new ScriptBundleWrapper(params));
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onError(int i) {

        String sError = "";

        // A code not listed below leaves sError as the empty string.
        switch (i) {
            case SpeechRecognizer.ERROR_AUDIO:
                sError = "Error while recording audio";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sError = "Unspecified client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sError = "Error, permissions to record audio not granted";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sError = "Unspecified network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sError = "Timeout while contacting network";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sError = "Error, no matchs found";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sError = "Error, speech recognizer is busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sError = "Unspecified remote server error";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sError = "Timeout while waiting for user's speech";
                break;
        }

        Utils.DebugLog("XOneAndroidFramework", "onError(): " + sError);
        try {
            // A script error handler gets the message text. In binding mode the target property
            // and the edit box are cleared by writing "", which still passes the CharSequence
            // check in run().
            if (this.jsOnError != null) {
                this.invokeCallback(this.jsOnError, sError);
            } else {
                if (this.dataObject != null) {
                    try {
                        invokeSetValue("");
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onResults(Bundle results) {
        Utils.DebugLog("XOneAndroidFramework", "onResults()");
        try {
            // Ensure this is only called once.
            if (lastResultsBundle != null) {
                Utils.DebugLog("XOneAndroidFramework", "onResults() has been called multiple times. Ignoring.");
                return;
            }
            // Stored before the results are read, so even if processing below throws, later calls
            // are ignored.
            lastResultsBundle = results;

            ArrayList<String> resultsMatches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (resultsMatches != null) {
                // Index 0 is taken as the best match; an empty list throws here and the exception
                // goes to handleError.
                String sNewLine = resultsMatches.get(0);
                if (this.jsOnRecognize != null) {
                    this.invokeCallback(this.jsOnRecognize, sNewLine);
                } else {
                    invokeSetValue(sNewLine);

                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * A null callback returns at once. Otherwise the call is queued on the serial executor, so
     * script callbacks run in event order and never overlap.
     */
    private void invokeCallback(Function callback, Object... params) {
        if (callback == null) {
            return;
        }

        AsyncTask.SERIAL_EXECUTOR.execute(
                new SpeechRecognitionCallbackThread(this.weakReferenceActivity, this.selfObject, callback, params)
        );
    }

    /**
     * Queued without checking dataObject; in script mode the runnable's null data object makes
     * setPropertyValue return without writing.
     */
    private void invokeSetValue(String sNewValue) {
        AsyncTask.SERIAL_EXECUTOR.execute(
                new SpeechRecognitionCallbackThread(this.weakReferenceActivity, this.dataObject, this.sTargetProperty, this.sTag, sNewValue)
        );
    }

    private void handleError(Exception e) {
        IXoneActivity activity = getActivity();
        // The instanceof test also fails for null, which covers a collected or destroyed activity,
        // so the trace is printed instead.
        if (activity instanceof IXoneActivity) {
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the activity has been garbage-collected or reports itself destroyed, so
     * callers never reach a dead screen.
     */
    public IXoneActivity getActivity() {
        IXoneActivity activity = this.weakReferenceActivity.get();
        if (activity == null) {
            return null;
        }

        if (activity.isDestroyedCompat()) {
            return null;
        }

        return activity;
    }

    public String getLanguage() {
        return sLanguage;
    }

    public long getTimeoutAfterSilence() {
        return nTimeoutAfterSilence;
    }

    /**
     * True only in script mode when a partial-results function was supplied.
     */
    public boolean hasOnPartialResults() {
        return this.jsOnPartialResults != null;
    }

    /**
     * Runnable that performs one queued action: it runs a script function when callback is
     * non-null, and otherwise writes the first parameter into the target property.
     */
    private static class SpeechRecognitionCallbackThread implements Runnable {
        private final static String TAG = "SpeechRecognitionCallbackThread";

        private final Function callback;
        private final Object[] params;
        private final WeakReference<IXoneActivity> weakReferenceActivity;
        private final IXoneObject selfObject;
        private final IXoneObject dataObject;
        private final String sTargetProperty, sTag;

        public SpeechRecognitionCallbackThread(WeakReference<IXoneActivity> activity, IXoneObject self, Function callback, Object... params) {
            this.weakReferenceActivity = activity;
            this.selfObject = self;
            this.callback = callback;
            this.params = params;
            this.dataObject = null;
            this.sTargetProperty = null;
            this.sTag= null;
        }

        public  SpeechRecognitionCallbackThread(WeakReference<IXoneActivity> activity, IXoneObject dataObject, String sTargetProperty, String sTagTextBox, Object... params) {
            this.weakReferenceActivity = activity;
            this.selfObject = null;
            this.callback = null;
            this.params = params;
            this.dataObject = dataObject;
            this.sTargetProperty = sTargetProperty;
            this.sTag = sTagTextBox;
        }

        @Override
        public void run() {
            try {
                // Renames the executor's worker thread on each run, because SERIAL_EXECUTOR reuses
                // pooled threads.
                Thread.currentThread().setName("SpeechRecognitionCallbackThread");
                if (this.callback != null) {
                    ScriptableObject scope = XOneJavascript.getGlobalScope();
                    // Without a global scope there is no "self" to rebind, so the function runs
                    // with no hook.
                    if (scope == null) {
                        XOneJavascript.run(this.callback, params);
                        return;
                    }
                    //Hook "self" parameter so it points to the correct object during the callback
                    Object currentSelf = ScriptableObject.getProperty(scope, "self");
                    // Points the script "self" at this listener's object for the duration of the
                    // call; the finally block restores the previous value even if the script
                    // throws.
                    ScriptableObject.putProperty(scope, "self", selfObject);
                    try {
                        XOneJavascript.run(this.callback, params);
                    } finally {
                        //Restore original value so nested objects are not messed
                        ScriptableObject.putProperty(scope, "self", currentSelf);
                    }
                } else if (!TextUtils.isEmpty(sTargetProperty) && params != null && params.length > 0 && (params[0] instanceof CharSequence)) {
                    setPropertyValue(params[0].toString());
                }
            } catch (Exception e) {
                handleError(e);
            }
        }

        private void setPropertyValue(final String sResult) throws Exception {
            if (dataObject == null) {
                return;
            }
            // The data object is updated first, so the value is kept even when no edit box is
            // found below.
            dataObject.put(sTargetProperty, sResult);

            // The edit box is searched in the activity the app last recorded for editing: the view
            // tagged with sTag under the content root, then its first child with the edittext id.
            Activity activity = xoneApp.get().getLastEditView();
            if (activity == null)
                return;

            View vContent = activity.findViewById(android.R.id.content);
            final EditText vEditText = (EditText) Utils.getViewFirstID(vContent.findViewWithTag(sTag), R.id.edittext);
            if (vEditText == null)
                return;

            // run() executes on an executor thread, so the text change is posted to the view's UI
            // thread.
            vEditText.post(new Runnable() {
                @Override
                public void run() {
                    vEditText.setText(sResult);
                }

            });
        }

        /**
         * Same liveness rule as the outer getActivity(): null if the activity was collected or is
         * destroyed.
         */
        public IXoneActivity getActivity() {
            IXoneActivity activity = this.weakReferenceActivity.get();
            if (activity == null) {
                return null;
            }

            if (activity.isDestroyedCompat()) {
                return null;
            }

            return activity;
        }

        /**
         * Reports to the live activity when there is one; otherwise prints the stack trace, since
         * this runs off the UI thread with no other handler.
         */
        private void handleError(Exception e) {
            IXoneActivity activity = getActivity();
            if (activity instanceof IXoneActivity) {
                activity.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
}
