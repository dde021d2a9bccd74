/*
 * Starts a MediaPlayer once asynchronous preparation finishes, and resets and releases it when
 * playback completes.
 */
package com.pelvera.android.framework.soundmanager;

import android.media.MediaPlayer;

class PlaySoundSimpleListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		mp.release();
	}

	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
