/*
 * Maps camera sensor rotations between whole degrees and four enum constants, throwing for any
 * other degree value; a device-specific variant forces zero rotation for some manufacturers.
 */
package com.google.android.cameraview.other;

import android.os.Build;

public enum SensorRotationValues {
  Degrees0, Degrees90, Degrees180, Degrees270;

  /**
   * Accepts only exact multiples 0, 90, 180 and 270; for example 360 or -90 throw rather than
   * being normalised.
   */
  public static SensorRotationValues toEnum(int degrees) {
    switch (degrees) {
      case 0:
        return Degrees0;
      case 90:
        return Degrees90;
      case 180:
        return Degrees180;
      case 270:
        return Degrees270;
      default:
        throw new IllegalArgumentException(
          "Sensor rotation values can only be any of these: 0,90,180,270");
    }
  }

  /**
   * A null argument throws NullPointerException at the switch, before the default branch is
   * reached.
   */
  public static int toValue(SensorRotationValues sensorRotationValue) {
    switch (sensorRotationValue) {
      case Degrees0:
        return 0;
      case Degrees90:
        return 90;
      case Degrees180:
        return 180;
      case Degrees270:
        return 270;
      default:
        throw new IllegalArgumentException(
          "Sensor rotation values can only be any of these: 0,90,180,270");
    }
  }

  /**
   * For the listed manufacturer strings, degrees is ignored, so even an invalid value yields
   * Degrees0; every other device goes through toEnum and its validation.
   */
  public static SensorRotationValues toEnumWithHack(int degrees) {
    switch (Build.MANUFACTURER) {
      case "Huawei":
      case "Xiaomi":
      case "HUAWEI":
        return Degrees0;
    }
    return toEnum(degrees);
  }
}
