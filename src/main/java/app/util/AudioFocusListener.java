/*
 * Pauses the VAST controller's video when the app loses audio focus. For any of the three loss
 * codes it checks, on the main thread, whether the video view is playing and, if so, logs and
 * pauses it; gains and other codes return at once.
 */
package app.util;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.draratix.android.sdk.activity.DraraTixVastViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class AudioFocusListener implements OnAudioFocusChangeListener {
    public final DraraTixVastViewController controller;

    public AudioFocusListener(DraraTixVastViewController draraTixVastViewController) {
        this.controller = draraTixVastViewController;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Asserts the callback is on the main thread, since the steps below read and change the
        // video view.
        this.controller.getThreadAssert().runningOnMainThread();
        switch (focusChange) {
            // All three losses pause playback rather than lowering volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // A video that is not playing is left alone, so a loss while paused neither logs
                // nor pauses again.
                if (this.controller.getVideoView().isPlaying()) {
                    DraraTixLog.d("Audio focus loss while playing video");
                    this.controller.pauseVideo();
                    return;
                }
                break;
            default:
                return;
        }
    }
}
