/*
 * Starts an ad video once its media is prepared: it sets the pending-resume flag, opens the
 * measurement session, cancels the timers, tells the tracking delegate the video is buffered,
 * shown and ready to play, then resumes it.
 */
package app.util;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.widget.VideoView;

import com.draratix.android.sdk.activity.DraraTixVastViewController;

public final class VideoPreparedListener implements OnPreparedListener {
    public final DraraTixVastViewController controller;
    public final VideoView videoView;

    public VideoPreparedListener(DraraTixVastViewController draraTixVastViewController, VideoView videoView) {
        this.controller = draraTixVastViewController;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        this.controller.getThreadAssert().runningOnMainThread();
        this.controller.resumePending = true;
        this.controller.startOpenMeasurementSession();
        // The video is ready, so the offer has started: the page-ready timeout no longer applies.
        this.controller.cancelTimers();
        this.controller.trackingDelegate.onBuffered();
        this.controller.trackingDelegate.onShown();
        this.controller.trackingDelegate.onPlaybackReady();
        this.controller.resumeVideo();
        // Removing this listener after the first call means a later prepare on the same view does
        // not repeat the tracking reports or restart the session.
        this.videoView.setOnPreparedListener(null);
    }
}
