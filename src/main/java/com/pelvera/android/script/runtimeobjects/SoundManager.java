/*
 * Exposes a sound player to Rhino JavaScript: play reads a script object holding a file name, a
 * repeat count, an alarm flag and callback functions, resolves the file, then builds a new
 * MediaPlayer and prepares and starts it synchronously. The instance registers itself as that
 * player's listener, so player events reach the stored JS callbacks through invokeCallback, which
 * sets the scope's "self" for the duration of the call. On completion the player is released and,
 * while repeats remain, a fresh player is started. A static weak map keyed by file name lets a
 * later play call skip a file whose registered manager is still playing.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

/**
 * Acts both as a callable Rhino function and as the listener for every MediaPlayer it creates; the
 * VBScript-facing IRuntimeObject members throw UnsupportedOperationException.
 */
@ScriptAllowed
public class SoundManager extends BaseFunction implements IRuntimeObject,
															MediaPlayer.OnCompletionListener,
															MediaPlayer.OnInfoListener,
															MediaPlayer.OnErrorListener,
															MediaPlayer.OnPreparedListener
{
	/**
	 * Serves as the debug log tag and as the value returned by getName.
	 */
	private static final String TAG = "XOneSoundManager";
    /**
     * Collected once per class; addJavascriptFunctions turns each entry into a script property of
     * every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SoundManager.class, ScriptAllowed.class);
    /**
     * Keys are held weakly, so an entry can disappear once nothing else references that String
     * instance; a missing entry makes isAlreadyPlaying return false.
     */
    private static final WeakHashMap<String, SoundManager> mapSoundManagers = new WeakHashMap<>();

    /**
     * Plays still owed, set by play from "count" and lowered by onCompletion before each repeat.
     */
    private final AtomicInteger nCount = new AtomicInteger();

    /**
     * Only the application context is kept, which is also what getApp casts.
     */
    private final Context context;
    private final IXoneApp appData;

    /**
     * Resolved once in play and reused by every repeat in playInternal.
     */
    private File fSound;
    private Function jsOnPrepared, jsOnCompleted, jsOnError, jsOnInfo;
    private IXoneObject selfObject;
    /**
     * Typed as Object and assigned only on API 21 or later; playInternal checks instanceof before
     * casting.
     */
    private Object audioAttributes;

    /**
     * A weak reference to the current player, read by isAlreadyPlaying; a cleared reference
     * counts as not playing.
     */
    private WeakReference<MediaPlayer> mediaPlayerReference;
    /**
     * Strong reference that keeps the current player alive while it plays.
     */
    private MediaPlayer currentMediaPlayer;

    /**
     * Wraps the annotated methods at construction so play and toString are callable from script
     * straight away.
     */
    public SoundManager(Context ctx, IXoneApp app){
        context = ctx.getApplicationContext();
        appData = app;
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new SoundManager(getContext(), appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) throws Exception {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // Releases the finished player first; each repeat gets a new one from getMediaPlayer.
            releaseMediaPlayer(mp);
            // Example: count 3 finishes with 3>1 and drops to 2, then 2>1 and drops to 1, then
            // 1<=1 calls onCompleted, so there are three plays; a count of 0 or below plays once.
            if (nCount.get() <= 1)
                invokeCallback(jsOnCompleted);
            else {
                nCount.decrementAndGet();
                playInternal();
            }
        } catch (Exception ex){
            handleError(ex);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        String sInfo;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                sInfo = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                sInfo = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                sInfo = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                sInfo = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                sInfo = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                sInfo = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                sInfo = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                sInfo = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                sInfo = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                sInfo = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            default:
                sInfo = String.valueOf(what);
                break;
        }
        try {
            invokeCallback(jsOnInfo, sInfo);
        } catch (Exception ex){
            handleError(ex);
        }
        // Reports the event as not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        StringBuilder sbError = new StringBuilder();
        switch(what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sbError.append("MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sbError.append("MEDIA_ERROR_UNKNOWN");
                break;
            default:
                sbError.append("Unknown error. Error code: ").append(what);
                break;
        }

        switch(extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                sbError.append(" MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sbError.append(" MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sbError.append(" MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sbError.append(" MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                sbError.append(" Unknown. nExtra == ").append(extra);
                break;
        }
        String sErrorMessage = sbError.toString();
        DebugLog("SoundManager.onError(): " + sErrorMessage);

        handleError(new IOException(sErrorMessage));
        // Returning false makes Android call onCompletion next, which releases the player and may
        // start the next repeat.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try{
            invokeCallback(jsOnPrepared);
        } catch (Exception ex){
            handleError(ex);
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        final StringBuilder sbReturn = new StringBuilder();
        sbReturn.append("SoundManager script object");

        if(selfObject != null) sbReturn.append("\nSelf: ").append(selfObject.toString());

        sbReturn.append("\nonPrepared(): ").append(jsOnPrepared);
        sbReturn.append("\nonCompleted(): ").append(jsOnCompleted);
        sbReturn.append("\nonError(): ").append(jsOnError);
        sbReturn.append("\nonInfo(): ").append(jsOnInfo);

        return sbReturn.toString();
    }

    @ScriptAllowed
    public SoundManager play(Object... oParams){
        final String sFunctionName = "Play";
        Utils.CheckNullParameters(sFunctionName, oParams);
        Utils.CheckIncorrectParamCount(sFunctionName, oParams, 1);

        final IXoneAndroidApp app = getApp();
        final NativeObject oParam = (NativeObject)oParams[0];

        // Fields are overwritten before any validation, so even a rejected or skipped call
        // replaces the file, count and callbacks of this instance.
        final String sFileName = RhinoUtils.SafeGetString(oParam, "file");
        fSound = Utils.getFileFromAllDirectoriesSafe(app.getAppName(), app.getExecutionPath(), sFileName);
        nCount.set(RhinoUtils.SafeGetInt(oParam, "count", 1));

        jsOnPrepared = RhinoUtils.SafeGetFunction(oParam, "onPrepared", null);
        jsOnCompleted = RhinoUtils.SafeGetFunction(oParam, "onCompleted", null);
        jsOnError = RhinoUtils.SafeGetFunction(oParam, "onError", null);
        jsOnInfo = RhinoUtils.SafeGetFunction(oParam, "onInfo", null);

        final boolean bAlarm = RhinoUtils.SafeGetBoolean(oParam, "alarm", false);
        // Below API 21 audioAttributes is left untouched, keeping whatever an earlier call stored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(bAlarm) audioAttributes = getAlarmAudioAttributes();
            else audioAttributes = getMusicAudioAttributes();
        }

        try{
            // An empty name is rejected only after resolution was attempted; these throws go to
            // handleError and so to the onError callback just set.
            if(TextUtils.isEmpty(sFileName))
                throw new IllegalArgumentException(sFunctionName + "(): Empty file argument");

            if(fSound == null)
                throw new IllegalArgumentException(sFunctionName + "(): Cannot obtain sound file");

            // Checks whichever manager last registered this name, not only this instance.
            if(isAlreadyPlaying(sFileName)){
                DebugLog("File " + sFileName + " is already being played. Skipping");
                return this;
            }

            playInternal();
            // Registers only after playInternal returned without throwing, replacing any earlier
            // manager stored for the same name.
            mapSoundManagers.put(sFileName, this);
        } catch (Exception ex){
            handleError(ex);
        }
        return this;
    }

    private Object getAlarmAudioAttributes(){
        final AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
        builder.setUsage(AudioAttributes.USAGE_ALARM);
        return builder.build();
    }

    private Object getMusicAudioAttributes(){
        final AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributes.USAGE_MEDIA);
        return builder.build();
    }

    /**
     * Captures the current global self so later callbacks see the self in effect when this play
     * began; prepare blocks the calling thread until the source is ready.
     */
    private void playInternal() throws IOException {
        selfObject = getSelfObject();
        final MediaPlayer mediaPlayer = getMediaPlayer();

        mediaPlayer.setDataSource(getContext(), Utils.getFileUri(getContext(), fSound));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioAttributes instanceof AudioAttributes)
            mediaPlayer.setAudioAttributes((AudioAttributes)audioAttributes);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * Each wrapper is stored under the Java method name, such as "play" or "toString".
     */
    private void addJavascriptFunctions(){
        if(SoundManager.lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method method: SoundManager.lstScriptAllowedMethods)
            putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }

    /**
     * Passes the full stack trace text to onError; an exception thrown by the callback is only
     * printed, so this method does not propagate errors.
     */
    private void handleError(Throwable t){
        try{
            t.printStackTrace();
            invokeCallback(jsOnError, Utils.getThrowableFullStackTrace(t));
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Anything other than an IXoneObject, including an undefined self, yields null.
     */
    private IXoneObject getSelfObject(){
        final Object objSelfObject = XOneJavascript.getGlobalScope().get("self");

        return objSelfObject instanceof IXoneObject ? (IXoneObject)objSelfObject : null;
    }

    /**
     * Does nothing without a callback; otherwise runs it with self set to selfObject in its parent
     * scope and restores the previous value in finally, even if the callback throws.
     */
    private void invokeCallback(Function jsCallback, Object... oArgs){
        if(jsCallback == null)
            return;

        final Scriptable functionParentScope = jsCallback.getParentScope();
        if(functionParentScope == null){
            XOneJavascript.run(jsCallback, oArgs);
            return;
        }

        final Object oOldSelfObject = getProperty(functionParentScope, "self");
        putProperty(functionParentScope, "self", selfObject);
        try{
            XOneJavascript.run(jsCallback, oArgs);
        }finally {
            putProperty(functionParentScope, "self", oOldSelfObject);
        }
    }

    /**
     * Treats any exception from isPlaying as a released player; null also counts as released.
     */
    private static boolean isMediaPlayerReleased(MediaPlayer mp){
        if(mp == null)
            return true;

        try{
            mp.isPlaying();
        } catch (Exception ex){
            return true;
        }
        return false;
    }

    /**
     * Release errors are printed and swallowed so completion handling can continue.
     */
    private static void releaseMediaPlayer(MediaPlayer mp){
        if(mp == null)
            return;

        try{
            mp.release();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private static void DebugLog(CharSequence message){
        com.pelvera.android.utils.Utils.DebugLog(TAG, message);
    }

    private Context getContext(){
        return context;
    }

    /**
     * Assumes the Application object implements IXoneAndroidApp; any other class fails the cast.
     */
    private IXoneAndroidApp getApp(){
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * Sets both references to the new player and overwrites the previous one without releasing it;
     * onCompletion releases each finished player.
     */
    private MediaPlayer getMediaPlayer(){
        final MediaPlayer mp = new MediaPlayer();

        mp.setOnCompletionListener(this);
        mp.setOnInfoListener(this);
        mp.setOnErrorListener(this);
        mp.setOnPreparedListener(this);

        currentMediaPlayer = mp;
        mediaPlayerReference = new WeakReference<>(mp);

        return mp;
    }

    /**
     * Returns null when no player was created yet or the weak reference was cleared.
     */
    private MediaPlayer getMediaPlayerInstance(){
        if(mediaPlayerReference == null)
            return null;

        return mediaPlayerReference.get();
    }

    /**
     * Synchronized on the class, so concurrent checks read the shared map one at a time.
     */
    private static synchronized boolean isAlreadyPlaying( String sName ) {
        final SoundManager sm = mapSoundManagers.get(sName);
        if(sm == null)
            return false;

        final MediaPlayer mp = sm.getMediaPlayerInstance();
        if(mp == null)
            return false;

        // A player that has been released or is not ready can throw here, which counts as not
        // playing.
        try{
            return mp.isPlaying();
        } catch (Exception ex){
            // IllegalStateException se produce cuando el objeto está idle
            return false;
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
}
