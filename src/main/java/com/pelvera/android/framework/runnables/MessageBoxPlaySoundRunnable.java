/*
 * Plays the message-box sound and vibration when run, using the instance returned by
 * SoundManager.getMessageBoxInstance. The settings captured at construction are applied with
 * refresh before playSound and doDefaultVibration, so both use them. Any exception is only
 * printed.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;

public class MessageBoxPlaySoundRunnable implements Runnable {

    private final SoundManagerSettings settings;

    public MessageBoxPlaySoundRunnable(SoundManagerSettings soundManagerSettings) {
        settings = soundManagerSettings;
    }

    @Override
    public void run() {
        try {
            final SoundManager messageBoxSoundManager = SoundManager.getMessageBoxInstance();
            messageBoxSoundManager.refresh(settings);
            messageBoxSoundManager.playSound();
            messageBoxSoundManager.doDefaultVibration();
        }
        catch (Exception cause) {
            cause.printStackTrace();
        }
    }

}
