package app.videoplayer

import android.media.MediaPlayer
import android.os.Build
import com.draratix.android.sdk.utility.DraraTixLog

internal class SeekOnPreparedListener(
    private val videoPlayerView: VideoPlayerViewImpl,
    val seekPosition: Int
) : MediaPlayer.OnPreparedListener {

    /**
     * Runs once per prepare, then resumes playback at seekPosition.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        DraraTixLog.d("Video view has prepared.")
        // Unregisters itself so a later prepare does not seek again.
        videoPlayerView.videoView.setOnPreparedListener(null)

        // SEEK_CLOSEST needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Seek to the closest frame, not only to a sync frame.
            mediaPlayer?.seekTo(seekPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            // Older devices go through VideoView's seekTo, which may land on a sync frame.
            videoPlayerView.videoView.seekTo(seekPosition)
        }

        // When starting from the beginning, start right away instead of waiting for the seek to complete.
        if (seekPosition == 0) {
            DraraTixLog.d("Starting video from beginning.")
            videoPlayerView.videoView.start()
        } else {
            // Starting only after the seek ends keeps playback from beginning at the old position.
            mediaPlayer?.setOnSeekCompleteListener {
                DraraTixLog.d("Seek completed.  Resuming video from ${videoPlayerView.videoView.currentPosition}. ${mediaPlayer.currentPosition}")
                it.start()
            }
        }
    }
}
