/*
 * Media player error listener that logs a readable description of the failure and reports the
 * error as handled. Known "what" and "extra" codes are written as their constant names, and any
 * other value as its number.
 */
package com.pelvera.android.framework.listeners;

import android.media.MediaPlayer;

import com.pelvera.android.utils.Utils;

public class VideoPlayerOnErrorLogger implements MediaPlayer.OnErrorListener{

    @Override
    public boolean onError(MediaPlayer oMediaPlayer, int nWhat, int nExtra) {
        StringBuilder sbMessage=new StringBuilder("Video file preview error. nWhat == ");

        switch(nWhat)
        {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sbMessage.append("MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sbMessage.append("MEDIA_ERROR_SERVER_DIED");
                break;
            default:
                // Unrecognised "what" codes are appended as their raw integer.
                sbMessage.append(nWhat);
        }
        sbMessage.append(" nExtra == ");
        // Example: an unknown-error callback with an unlisted extra of 7 logs "nWhat ==
        // MEDIA_ERROR_UNKNOWN nExtra == 7".
        switch(nExtra)
        {
            case MediaPlayer.MEDIA_ERROR_IO:
                sbMessage.append("MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                sbMessage.append("MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                sbMessage.append("MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                sbMessage.append("MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                sbMessage.append("MEDIA_ERROR_SYSTEM");
                break;
            default:
                sbMessage.append(nExtra);
        }
        Utils.DebugLog("XOneAndroidFramework",sbMessage);
        // Hubo un error, pero no lo propagamos
        return true;
    }

}
