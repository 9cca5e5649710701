package app.util;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.draratix.android.sdk.activity.DraraTixVastViewController;

public final class VideoCompletionListener implements OnCompletionListener {
    public final DraraTixVastViewController controller;

    public VideoCompletionListener(DraraTixVastViewController draraTixVastViewController) {
        this.controller = draraTixVastViewController;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The adEnded check makes completion close the ad at most once.
        if (!this.controller.adEnded) {
            // The flag is set before endVideo, so a repeat callback during the close does nothing.
            this.controller.adEnded = true;
            this.controller.endVideo(true);
        }
    }
}
