/*
 * Output routing modes for SoundManager: Undefined plays as media, All as alarm, and Smart uses
 * alarm only when a handsfree or car Bluetooth device is connected.
 */
package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import java.util.Locale;

public enum SoundOutput {

  Undefined,
  All,
  Smart;

  /**
   * Matching ignores case using the US locale; empty or unknown text throws
   * IllegalArgumentException.
   */
  public static SoundOutput toEnum(String value) {
    if (TextUtils.isEmpty(value)) {
      throw new IllegalArgumentException("Sound output argument cannot be empty");
    }

    value = value.toLowerCase(Locale.US);

    switch (value) {
      case "undefined":
        {
          return Undefined;
        }

      case "all":
        {
          return All;
        }

      case "smart":
        {
          return Smart;
        }
    }

    throw new IllegalArgumentException("Invalid argument " + value);
  }
}
