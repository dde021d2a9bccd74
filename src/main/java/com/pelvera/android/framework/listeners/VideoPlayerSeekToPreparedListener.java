package com.pelvera.android.framework.listeners;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

/**
 * Shows the first frame of a video once it is prepared, without starting playback.
 */
public class VideoPlayerSeekToPreparedListener implements MediaPlayer.OnPreparedListener {

    private final WeakReference<VideoView> weakReferenceVideo;

    public VideoPlayerSeekToPreparedListener(VideoView vVideo) {
        this.weakReferenceVideo = new WeakReference<>(vVideo);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        VideoView vVideo = weakReferenceVideo.get();
        if (vVideo == null)
            return;
        vVideo.seekTo(1);
    }
}
