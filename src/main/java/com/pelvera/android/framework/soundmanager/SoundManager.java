/*
 * Plays a list of sounds in sequence through one reusable MediaPlayer, with repeats, optional
 * vibration and routing taken from settings. Callers load settings with refresh and then call
 * playSound. Each track's completion re-enters onCompletion, which advances the item and pass
 * counters and starts the next file until the repeat count is met. Before each prepare,
 * refreshAudioAttributes chooses media or alarm routing. For Smart output it reads a Bluetooth
 * headset proxy that SoundManagerBluetoothServiceListener delivers asynchronously through the
 * package-private setters. Two lazily created shared instances are exposed statically, and
 * playSoundSimple runs an independent fire-and-forget player.
 */
package com.pelvera.android.framework.soundmanager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

public class SoundManager
    implements IDisposable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private static final boolean DEBUG = false;

  /**
   * Sound paths in play order; an entry equal to ##DEFAULT## plays the system notification sound
   * instead of a file.
   */
  private String[] sSounds = null;
  private String sVibrate = null;
  /**
   * After refresh this holds the requested pass count minus one, so a request of 3 becomes 2; a
   * negative value means onCompletion never reaches its stop condition and keeps cycling.
   */
  private int nRepeat = 0;
  private boolean bIsContinuePlaying = false;
  /**
   * Playback cursor: the index of the item now playing and the zero-based pass number, both
   * rewound by refresh.
   */
  private int nCurrentItem = 0;
  private int nCurrentRepeat = 0;

  /**
   * The constructor is private, so instances come only from getGlobalUiInstance and
   * getMessageBoxInstance.
   */
  private static SoundManager globalUiInstance = null;
  private static SoundManager messageBoxInstance = null;

  /**
   * Reused for every track: initMediaPlayer resets it to idle, and dispose releases it and sets it
   * to null so the next play creates a fresh one.
   */
  private MediaPlayer mediaPlayer;

  private SoundType soundType = SoundType.Undefined;
  private SoundOutput soundOutput = SoundOutput.Undefined;

  /**
   * Filled in and cleared by SoundManagerBluetoothServiceListener; the Smart routing methods read
   * the headset proxy to list connected devices.
   */
  private BluetoothA2dp bluetoothA2dp;
  private BluetoothHeadset bluetoothHeadset;

  private BluetoothAdapter btAdapter;
  /**
   * Created on the first Smart request while Bluetooth is enabled, so the proxy is requested once;
   * set back to null if the request is refused, so a later call retries.
   */
  private SoundManagerBluetoothServiceListener btListener;

  @Override
  public void onCompletion(MediaPlayer mp) {
    try {
      // Stops after the last item of the final pass. Example with two sounds and a requested count
      // of 2 (nRepeat 1): items 0 and 1 play in pass 0, then again in pass 1, and the completion
      // of item 1 in pass 1 meets all three conditions.
      if (nRepeat >= 0 && nCurrentRepeat >= nRepeat && nCurrentItem >= sSounds.length - 1) {
        return;
      }

      // Past the last index the cursor wraps to the first item and counts one more pass.
      nCurrentItem++;
      if (nCurrentItem >= sSounds.length) {
        nCurrentItem = 0;
        nCurrentRepeat++;
      }

      // initMediaPlayer inside this call re-attaches this listener, which keeps the chain going.
      playSound(nCurrentItem);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int nWhat, int nExtra) {
    StringBuilder sb = new StringBuilder("MediaPlayer error: ");

    // Turns the error code and the extra code into readable names for the debug log; unrecognized
    // values are logged as numbers.
    switch (nWhat) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
        sb.append("MEDIA_ERROR_SERVER_DIED");
        break;
      }

      case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
        sb.append("MEDIA_ERROR_UNKNOWN");
        break;
      }

      default: {
        sb.append("Unknown. nWhat == ").append(nWhat);
      }
    }

    switch (nExtra) {
      case MediaPlayer.MEDIA_ERROR_IO: {
        sb.append("MEDIA_ERROR_IO");
        break;
      }

      case MediaPlayer.MEDIA_ERROR_MALFORMED: {
        sb.append("MEDIA_ERROR_MALFORMED");
        break;
      }

      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
        sb.append("MEDIA_ERROR_UNSUPPORTED");
        break;
      }

      case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
        sb.append("MEDIA_ERROR_TIMED_OUT");
        break;
      }

      default: {
        sb.append("Unknown. nExtra == ").append(nExtra);
      }
    }

    Utils.DebugLog("XOneAndroidFramework", "SoundManager onError(): " + sb.toString());

    // Returning false makes MediaPlayer call onCompletion afterwards, so a failing track is logged
    // and then skipped in favour of the next item.
    return false;
  }

  /**
   * Returns false only if stopping or releasing throws. A later playSound still works because
   * initMediaPlayer creates a new player.
   */
  public boolean dispose() {
    try {
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Loads a new playlist and routing and rewinds to the first item of the first pass; it does not
   * stop or start playback.
   */
  public void refresh(SoundManagerSettings settings) {
    sSounds = settings.getSounds();
    sVibrate = settings.getVibration();
    nRepeat = settings.getRepeatCount();
    bIsContinuePlaying = settings.isContinuePlaying();
    soundType = settings.getSoundType();
    soundOutput = settings.getSoundOutput();

    // Converts a pass count into the index of the last pass, so both 0 and 1 mean a single pass
    // and 3 means passes 0 to 2; negative values are kept unchanged.
    if (nRepeat >= 1) {
      nRepeat--;
    }

    nCurrentItem = 0;
    nCurrentRepeat = 0;
  }

  /**
   * Any non-empty vibration setting enables a fixed one-second vibration.
   */
  public void doDefaultVibration() {
    if (TextUtils.isEmpty(sVibrate)) {
      return;
    }

    Vibrator v = getVibrator();

    if (v == null) {
      Utils.DebugLog("XOneAndroidFramework", "Device does not have a vibrator.");
      return;
    }

    // hasVibrator exists only from API 11, so older devices skip this check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (!v.hasVibrator()) {
        Utils.DebugLog("XOneAndroidFramework", "Device does not have a vibrator.");
        return;
      }
    }

    v.vibrate(1000);
  }

  /**
   * Plays the default notification sound on the shared player. If loading it throws IOException,
   * it plays the sound as a Ringtone instead, which bypasses the routing from
   * refreshAudioAttributes.
   */
  private void playDefaultSound() {
    AudioManager audioManager = getAudioManager();
    audioManager.setMode(AudioManager.MODE_NORMAL);
    Uri nRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    try {
      initMediaPlayer();
      mediaPlayer.setDataSource(getContext(), nRingtoneUri);
      mediaPlayer.setLooping(false);
      refreshAudioAttributes();
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException ex) {
      ex.printStackTrace();

      Ringtone r = RingtoneManager.getRingtone(getContext(), nRingtoneUri);
      r.play();
    }
  }

  private void playSound(String sPath) throws IOException {
    // Resetting first returns the player to idle, which setDataSource requires even when a track
    // is already loaded.
    initMediaPlayer();
    mediaPlayer.setDataSource(sPath);
    mediaPlayer.setLooping(false);
    // Routing is applied before prepare because the player takes attributes or a stream type only
    // before it is prepared; the synchronous prepare blocks the caller until the file is ready.
    refreshAudioAttributes();
    mediaPlayer.prepare();
    mediaPlayer.start();
  }

  /**
   * Maps output to routing: Undefined to media, All to alarm, Smart to a Bluetooth-dependent
   * choice. From API 21 it builds AudioAttributes; below that it sets the legacy stream type on
   * the player.
   */
  private void refreshAudioAttributes() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // API Level 21
      AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

      switch (soundOutput) {
        case Undefined:
          applyMusicAudioAttributes(audioAttributesBuilder);
          break;

        case All:
          applyAlarmAudioAttributes(audioAttributesBuilder);
          break;

        case Smart:
          applySmartAudioAttributes(audioAttributesBuilder);
          break;
      }

      mediaPlayer.setAudioAttributes(audioAttributesBuilder.build());
    } else {
      switch (soundOutput) {
        case Undefined:
          applyMusicAudioAttributesCompat();
          break;

        case All:
          applyAlarmAudioAttributesCompat();
          break;

        case Smart:
          applySmartAudioAttributesCompat();
          break;
      }
    }
  }

  /**
   * A null adapter is not cached, so on devices without Bluetooth the lookup repeats on each call.
   */
  private BluetoothAdapter getBluetoothAdapter() {
    if (btAdapter != null) {
      return btAdapter;
    }

    btAdapter = BluetoothAdapter.getDefaultAdapter();
    return btAdapter;
  }

  /**
   * Alarm routing is chosen only for the Alarm sound type while Bluetooth is enabled and a
   * connected headset-profile device reports a handsfree or car audio class; every other path uses
   * media.
   */
  private void applySmartAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
    if ((soundType == SoundType.Music) || (soundType == SoundType.Undefined)) {
      applyMusicAudioAttributes(audioAttributesBuilder);
      return;
    }

    BluetoothAdapter myBtAdapter = getBluetoothAdapter();

    if (myBtAdapter == null || !myBtAdapter.isEnabled()) {
      applyMusicAudioAttributes(audioAttributesBuilder);
      return;
    }

    // The proxy arrives asynchronously in the listener, so registration happens once and later
    // calls reuse whatever proxy has been delivered.
    if (btListener == null) {
      btListener = new SoundManagerBluetoothServiceListener(this);

      if (!myBtAdapter.getProfileProxy(getContext(), btListener, BluetoothProfile.HEADSET)) {
        btListener = null;
        applyMusicAudioAttributes(audioAttributesBuilder);
        return;
      }
    }

    // On the first request the proxy may not have arrived yet, so a single 500 ms pause blocks the
    // calling thread before falling back to media. An interrupt is rethrown unchecked.
    if (bluetoothHeadset == null) {
      // waiting for getProfileProxy info
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        throw ExceptionUtils.throwUnchecked(e);
      }
    }

    if (bluetoothHeadset == null) {
      applyMusicAudioAttributes(audioAttributesBuilder);
      return;
    }

    List<BluetoothDevice> dispositivos = bluetoothHeadset.getConnectedDevices();

    if ((dispositivos == null) || (dispositivos.size() <= 0)) {
      applyMusicAudioAttributes(audioAttributesBuilder);
      return;
    }

    boolean isApplyAlarmAudioAttributes = false;

    // One matching device is enough; the loop runs to the end, but the flag never goes back to
    // false.
    for (BluetoothDevice dispositivo : dispositivos) {
      int deviceClass = dispositivo.getBluetoothClass().getDeviceClass();

      if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
          || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)) {
        isApplyAlarmAudioAttributes = true;
      }
    }

    if (isApplyAlarmAudioAttributes) {
      applyAlarmAudioAttributes(audioAttributesBuilder);
    } else {
      applyMusicAudioAttributes(audioAttributesBuilder);
    }
  }

  /**
   * Makes the same decision as applySmartAudioAttributes but through stream types; below API 11
   * the Bluetooth profile API is unavailable, so it uses the music stream directly.
   */
  private void applySmartAudioAttributesCompat() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      applyMusicAudioAttributesCompat();
      return;
    }

    if ((soundType == SoundType.Music) || (soundType == SoundType.Undefined)) {
      applyMusicAudioAttributesCompat();
      return;
    }

    BluetoothAdapter myBtAdapter = getBluetoothAdapter();

    if (myBtAdapter == null || !myBtAdapter.isEnabled()) {
      applyMusicAudioAttributesCompat();
      return;
    }

    if (btListener == null) {
      btListener = new SoundManagerBluetoothServiceListener(this);

      if (!myBtAdapter.getProfileProxy(getContext(), btListener, BluetoothProfile.HEADSET)) {
        btListener = null;
        applyMusicAudioAttributesCompat();
        return;
      }
    }

    if (bluetoothHeadset == null) {
      // waiting for getProfileProxy info
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        throw ExceptionUtils.throwUnchecked(e);
      }
    }

    if (bluetoothHeadset == null) {
      applyMusicAudioAttributesCompat();
      return;
    }

    List<BluetoothDevice> dispositivos = bluetoothHeadset.getConnectedDevices();

    if ((dispositivos == null) || (dispositivos.size() <= 0)) {
      applyMusicAudioAttributesCompat();
      return;
    }

    boolean isApplyAlarmAudioAttributes = false;

    for (BluetoothDevice dispositivo : dispositivos) {
      int deviceClass = dispositivo.getBluetoothClass().getDeviceClass();

      if ((deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
          || (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)) {
        isApplyAlarmAudioAttributes = true;
      }
    }

    if (isApplyAlarmAudioAttributes) {
      applyAlarmAudioAttributesCompat();
    } else {
      applyMusicAudioAttributesCompat();
    }
  }

  private void applyMusicAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
    audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
    audioAttributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
  }

  private void applyAlarmAudioAttributes(AudioAttributes.Builder audioAttributesBuilder) {
    audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
    audioAttributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);
  }

  @SuppressWarnings("deprecation")
  private void applyMusicAudioAttributesCompat() {
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
  }

  @SuppressWarnings("deprecation")
  private void applyAlarmAudioAttributesCompat() {
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
  }

  @SuppressWarnings("SameParameterValue")
  private static String getDeviceClassAsString(int deviceClass, Class<?> clazz) {
    List<Field> campos = WrapReflection.SafeGetFields(clazz);
    if ((campos != null) && (campos.size() > 0)) {
      for (Field field : campos) {
        if (field == null) {
          continue;
        }

        int modifiers = field.getModifiers();

        if ((Modifier.isFinal(modifiers))
            && (Modifier.isStatic(modifiers))
            && (Modifier.isPublic(modifiers))) {
          Class<?> fieldType = field.getType();

          if ((fieldType.equals(Integer.class)) || (fieldType.equals(int.class))) {
            Object value = WrapReflection.SafeStaticInvokeGetField(field);
            if (value instanceof Integer) {
              if (deviceClass == (Integer) value) {
                return field.getName();
              }
            }
          }
        }
      }
    }

    return "";
  }

  public void playSound() throws IOException {
    playSound(0);
  }

  @SuppressWarnings("SameParameterValue")
  public void playSound(int pos) throws IOException {
    // An unset or empty playlist plays nothing and never starts the completion chain.
    if ((sSounds == null) || (sSounds.length <= 0)) {
      return;
    }

    if (!TextUtils.equals("##DEFAULT##", sSounds[pos])) {
      playSound(sSounds[pos]);
    } else {
      playDefaultSound();
    }
  }

  public boolean isContinuePlaying() {
    return bIsContinuePlaying;
  }

  /**
   * Returns null when the service is missing, so doDefaultVibration logs and skips instead of
   * throwing.
   */
  private Vibrator getVibrator() {
    try {
      return getService(Context.VIBRATOR_SERVICE);
    } catch (UnsupportedOperationException e) {
      return null;
    }
  }

  private AudioManager getAudioManager() {
    return getService(Context.AUDIO_SERVICE);
  }

  private Context getContext() {
    return xoneApp.get();
  }

  /**
   * Looks the service up on the application context and casts it to the caller's type; a missing
   * service throws UnsupportedOperationException, which getAudioManager lets propagate.
   */
  @SuppressWarnings("unchecked")
  private <T> T getService(String name) {
    Object object = getContext().getApplicationContext().getSystemService(name);

    if (object == null) {
      throw new UnsupportedOperationException("Cannot obtain service " + name);
    }

    return (T) object;
  }

  private SoundManager() {
    initMediaPlayer();
  }

  /**
   * Creates the player on first use and otherwise resets it, then re-attaches this object as the
   * completion and error listener.
   */
  private void initMediaPlayer() {
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
    }

    mediaPlayer.reset();
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
  }

  public static boolean hasGlobalUiInstance() {
    return globalUiInstance != null;
  }

  public static SoundManager getGlobalUiInstance() {
    if (globalUiInstance != null) {
      return globalUiInstance;
    }

    globalUiInstance = new SoundManager();
    return globalUiInstance;
  }

  /**
   * Releases the shared UI player and drops the instance, so the next getGlobalUiInstance builds a
   * new one.
   */
  public static void disposeGlobalUiInstance() {
    if (!hasGlobalUiInstance()) {
      return;
    }

    globalUiInstance.dispose();
    globalUiInstance = null;
  }

  /**
   * Separate from the UI instance, so message box playback has its own player and playlist.
   */
  public static SoundManager getMessageBoxInstance() {
    if (messageBoxInstance != null) {
      return messageBoxInstance;
    }

    messageBoxInstance = new SoundManager();
    return messageBoxInstance;
  }

  /**
   * Plays one existing regular file on its own MediaPlayer without touching any SoundManager
   * state. PlaySoundSimpleListener starts it after async preparation and releases it at the end. A
   * null, missing or non-file argument returns silently.
   */
  public static void playSoundSimple(File soundFile) throws IOException {
    if (soundFile == null) {
      return;
    }

    if (!soundFile.exists()) {
      return;
    }

    if (!soundFile.isFile()) {
      return;
    }

    final MediaPlayer mp = new MediaPlayer();
    mp.setDataSource(soundFile.getAbsolutePath());

    final PlaySoundSimpleListener playSoundSimpleListener = new PlaySoundSimpleListener();
    mp.setOnCompletionListener(playSoundSimpleListener);
    mp.setOnPreparedListener(playSoundSimpleListener);
    mp.prepareAsync();
  }

  /**
   * Called by SoundManagerBluetoothServiceListener when a proxy connects or disconnects; null
   * marks the proxy as gone.
   */
  void setBluetoothA2dp(BluetoothA2dp bluetoothA2dp) {
    this.bluetoothA2dp = bluetoothA2dp;
  }

  void setBluetoothHeadset(BluetoothHeadset bluetoothHeadset) {
    this.bluetoothHeadset = bluetoothHeadset;
  }
}
