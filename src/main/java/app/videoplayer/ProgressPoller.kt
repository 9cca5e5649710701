/*
 * Repeatedly writes the video's remaining time into the close-button layout of the controller's
 * view until the given scope is no longer active.
 */
package app.videoplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@ExperimentalCoroutinesApi
class ProgressPoller(private val controller: VideoPlayerController) {

    // Reports the remaining playback time every 200 ms while the scope is active.
    suspend fun poll(scope: CoroutineScope) {
        while (scope.isActive) {
            val playerView = (controller.view as VideoPlayerViewImpl)
            playerView.closeButtonLayout?.let {
                // Duration 60000 and position 15000 give 45000; skipped while the layout is null.
                it.setCountdownMillis((playerView.videoView.duration - playerView.videoView.currentPosition ) )
            }
            delay(200)
        }
    }
}
