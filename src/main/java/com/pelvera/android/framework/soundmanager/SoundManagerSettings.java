package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * What SoundManager plays: sound files, vibration pattern, repetitions, type and output.
 */
public class SoundManagerSettings {

  private final ArrayList<String> lstSounds = new ArrayList<>();
  private String sVibration;
  private int nRepeatCount;
  private boolean bContinuePlaying;
  private SoundType soundType = SoundType.Undefined;
  private SoundOutput soundOutput = SoundOutput.Undefined;

  /**
   * An empty path is ignored. An absolute path must name an existing file.
   */
  public SoundManagerSettings addSound(String sSound) throws FileNotFoundException {
    if (TextUtils.isEmpty(sSound))
      return this;
    File file = new File(sSound);
    if (file.isAbsolute() && !file.exists())
      throw new FileNotFoundException("Sound file " + sSound + " not found");
    lstSounds.add(sSound);
    return this;
  }

  public SoundManagerSettings addSound(File file) throws FileNotFoundException {
    if (file == null)
      return this;
    if (!file.exists())
      throw new FileNotFoundException("Sound file " + file.getAbsolutePath() + " not found");
    lstSounds.add(file.getAbsolutePath());
    return this;
  }

  public String[] getSounds() {
    return lstSounds.toArray(new String[0]);
  }

  public SoundManagerSettings setVibration(String sVibration) {
    this.sVibration = sVibration;
    return this;
  }

  public String getVibration() {
    return sVibration;
  }

  public SoundManagerSettings setRepeatCount(int nRepeatCount) {
    this.nRepeatCount = nRepeatCount;
    return this;
  }

  public int getRepeatCount() {
    return nRepeatCount;
  }

  public SoundManagerSettings setContinuePlaying(boolean bContinuePlaying) {
    this.bContinuePlaying = bContinuePlaying;
    return this;
  }

  public boolean isContinuePlaying() {
    return bContinuePlaying;
  }

  public SoundManagerSettings setSoundType(String sSoundType) {
    this.soundType = TextUtils.isEmpty(sSoundType) ? SoundType.Undefined : SoundType.toEnum(sSoundType);
    return this;
  }

  public SoundType getSoundType() {
    return soundType;
  }

  public SoundManagerSettings setOutput(String sOutput) {
    this.soundOutput = TextUtils.isEmpty(sOutput) ? SoundOutput.Undefined : SoundOutput.toEnum(sOutput);
    return this;
  }

  public SoundOutput getSoundOutput() {
    return soundOutput;
  }
}
