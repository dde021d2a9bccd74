/*
 * Wraps one shared MediaRecorder that records from the microphone. When a recording stops, it runs
 * a callback node with the output file path and can write that path into a property of the current
 * edit view's data object. Callers configure it in MediaRecorder's order: reset, output format,
 * encoder, output file and an optional maximum duration, then start. stopAudioRecord ends the
 * recording, either on request or when the maximum duration is reached.
 */
package com.pelvera.android.framework.features;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

public class MediaRecorderManager implements
                                  MediaRecorder.OnInfoListener,
                                  MediaRecorder.OnErrorListener {

    private MediaRecorder mediaRecorder = null;
    private boolean bIsRecording;
    private String sOutputFile;
    private String sCallbackNode;
    /**
     * Property that receives the output file path when the recording stops; it is cleared after
     * each stop that finds an edit view.
     */
    private String sDestinationProperty;
    private static MediaRecorderManager instance = null;


    private MediaRecorderManager()
    {
        sCallbackNode = null;
        mediaRecorder = null;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * The first call creates the instance and its recorder, and later calls return the same
     * object. isInstantiated lets callers check for it without creating it.
     */
    public static MediaRecorderManager getInstance() {
        if (instance == null) {
            MediaRecorderManager manager = new MediaRecorderManager();
            manager.setMediaRecorder(new MediaRecorder());
            instance = manager;
        }
        return instance;
    }

    private void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    public void stopAudioRecord(){
        XoneBaseActivity activity = (XoneBaseActivity)xoneApp.get()
                                                             .getLastEditView();
        // With no edit view there is nowhere to run the callback or store the path, so the
        // recorder is only stopped, any error is printed and the recording flag is cleared.
        if (activity == null) {
            try{
                stopMediaRecorder();
            }catch (Exception e){
                e.printStackTrace();
            }
            bIsRecording = false;
            return;
        }

        // A null recorder returns here without running the callback or clearing the recording
        // flag.
        if (!stopMediaRecorder())
            return;

        // The callback node runs on its own task
        final ExecuteNodeAsyncTask callback =
                        new ExecuteNodeAsyncTask(activity,
                                                 activity.getDataObject(),
                                                 activity.getHandler(),
                                                 getCallbackNode(),
                                                 new Object[] { sOutputFile });

        // Set the destination property
        if (!TextUtils.isEmpty(sDestinationProperty))
            activity.UpdateDataObjectValueV3(activity.getDataObject(), sDestinationProperty, new Object[]{sOutputFile}, false, false);

        // The task has already read the node name and the property has already been updated, so
        // both settings can be cleared now for the next recording.
        setCallbackNode(null);
        setDestinationProperty(null);

        // Execute the callback node
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            callback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            callback.execute();

        bIsRecording = false;
    }

    /**
     * reset runs in finally, so the recorder returns to its idle state even when stop throws, and
     * the exception still reaches the caller.
     */
    private boolean stopMediaRecorder() {
        if (mediaRecorder == null)
            return false;

        try {
            mediaRecorder.stop();
        } finally {
            mediaRecorder.reset();
        }

        return true;
    }

    public void reset() {
        // setAudioSource must come before setOutputFormat in MediaRecorder's state order, which is
        // why this call opens each configuration.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);
    }

    public void setOutputFormat(int nFormat) {
        mediaRecorder.setOutputFormat(nFormat);
    }

    public void setAudioEncoder(int nEncoder) {
        mediaRecorder.setAudioEncoder(nEncoder);
    }

    public void setOutputFile(String sFile) {
        this.sOutputFile = sFile;
        mediaRecorder.setOutputFile(sFile);
    }

    public void setMaxDuration(int nMaxDuration) {
        mediaRecorder.setMaxDuration(nMaxDuration);
    }

    public void setCallbackNode(String sCallbackNode) {
        this.sCallbackNode = sCallbackNode;
    }

    public void setDestinationProperty(String sDestinationProperty) {
        this.sDestinationProperty = sDestinationProperty;
    }

    private String getCallbackNode() {
        return sCallbackNode;
    }

    /**
     * prepare must follow all the setters. The flag is set only after start returns, so a failing
     * prepare or start leaves it unchanged.
     */
    public void start() throws IOException {
        mediaRecorder.prepare();
        mediaRecorder.start();
        bIsRecording = true;
    }

    public boolean isRecording() {
        return bIsRecording;
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int nWhat, int nExtra) {
        // Reaching the maximum duration stops and finishes the recording the same way a requested
        // stop does; other info codes are ignored.
        if (nWhat == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
            stopAudioRecord();
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int nWhat, int nExtra) {
        Utils.DebugLog("XOneAndroidFramework", "MediaRecorderManager onError(): An error has happened. nWhat: " + nWhat + " nExtra: " + nExtra);
    }
}
