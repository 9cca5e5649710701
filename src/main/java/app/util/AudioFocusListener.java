package app.util;

import android.media.AudioManager.OnAudioFocusChangeListener;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.activity.DraraTixVastViewController;
import com.draratix.android.sdk.utility.DraraTixLog;

public final class AudioFocusListener implements OnAudioFocusChangeListener {
    public final DraraTixVastViewController controller;

    public AudioFocusListener(DraraTixVastViewController draraTixVastViewController) {
        this.controller = draraTixVastViewController;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        ((DraraTixBaseViewController) this.controller).getThreadAssert().runningOnMainThread();
        // Only focus losses are handled; any gain or other value is ignored.
        switch (focusChange) {
            // These are AudioManager's can-duck, transient and permanent losses, and all three
            // pause playback rather than lowering volume.
            case -3:
            case -2:
            case -1:
                if (this.controller.getVideoView().isPlaying()) {
                    DraraTixLog.d("Audio focus loss while playing video");
                    this.controller.pauseVideo();
                    return;
                }
                // If the video is already paused on focus loss, state is left unchanged.
                break;
            default:
                // Regaining focus never restarts the video on its own.
                return;
        }
    }
}
