/*
 * Receives Bluetooth profile proxies requested by SoundManager and hands them over. A connected
 * headset or A2DP proxy is stored through the matching setter, and on disconnect the setter is
 * called with null.
 */
package com.pelvera.android.framework.soundmanager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.ref.WeakReference;

class SoundManagerBluetoothServiceListener implements BluetoothProfile.ServiceListener {

  /**
   * Weak, so the registration held by the Bluetooth adapter does not keep the SoundManager alive;
   * once it is collected, both callbacks do nothing.
   */
  private final WeakReference<SoundManager> weakReferenceSoundManager;

  public SoundManagerBluetoothServiceListener(SoundManager soundManager) {
    this.weakReferenceSoundManager = new WeakReference<>(soundManager);
  }

  @Override
  public void onServiceConnected(int profile, BluetoothProfile proxy) {
    SoundManager soundManager = weakReferenceSoundManager.get();
    if (soundManager == null) {
      return;
    }

    if (profile == BluetoothProfile.HEADSET) {
      soundManager.setBluetoothHeadset((BluetoothHeadset) proxy);
    } else if (profile == BluetoothProfile.A2DP) {
      soundManager.setBluetoothA2dp((BluetoothA2dp) proxy);
    }
  }

  @Override
  public void onServiceDisconnected(int profile) {
    SoundManager soundManager = weakReferenceSoundManager.get();
    if (soundManager == null) {
      return;
    }

    if (profile == BluetoothProfile.HEADSET) {
      soundManager.setBluetoothHeadset(null);
    } else if (profile == BluetoothProfile.A2DP) {
      soundManager.setBluetoothA2dp(null);
    }
  }
}
