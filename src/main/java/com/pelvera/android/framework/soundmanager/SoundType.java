/*
 * Sound kinds for SoundManager; only Alarm lets Smart output switch to alarm routing, while Music
 * and Undefined stay on media.
 */
package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import java.util.Locale;

public enum SoundType {
  Undefined,
  Music,
  Alarm;

  /**
   * Matching ignores case using the US locale, so "ALARM" gives Alarm; empty or unknown text
   * throws IllegalArgumentException.
   */
  public static SoundType toEnum(String value) {
    if (TextUtils.isEmpty(value)) {
      throw new IllegalArgumentException("Sound type argument cannot be empty");
    }

    value = value.toLowerCase(Locale.US);

    switch (value) {
      case "undefined":
        {
          return Undefined;
        }
      case "music":
        {
          return Music;
        }
      case "alarm":
        {
          return Alarm;
        }
    }

    throw new IllegalArgumentException("Invalid argument " + value);
  }
}
