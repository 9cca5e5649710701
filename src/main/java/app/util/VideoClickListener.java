/*
 * Handles taps on the VAST video: with no alert dialog shown and the ad not ended, a tap on a
 * playing video toggles its controls, and a tap on a stopped one resumes it.
 */
package app.util;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.VideoView;

import com.draratix.android.sdk.activity.DraraTixVastViewController;

public final class VideoClickListener implements OnClickListener {
    public final DraraTixVastViewController controller;
    public final VideoView videoView;

    public VideoClickListener(DraraTixVastViewController draraTixVastViewController, VideoView videoView) {
        this.controller = draraTixVastViewController;
        this.videoView = videoView;
    }

    @Override
    public final void onClick(View view) {
        // While a dialog is up or after the ad has ended, neither branch runs, so the tap has no
        // effect.
        if (this.controller.getAlertDialog() == null) {
            if (!this.controller.adEnded && this.videoView.isPlaying()) {
                this.controller.toggleVideoControlsVisibility();
            } else if (!this.controller.adEnded && !this.videoView.isPlaying()) {
                this.controller.resumeVideo();
            }
        }
    }
}
