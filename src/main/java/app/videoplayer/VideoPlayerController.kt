/*
 * Drives a video player screen by consuming view-state events from a channel in a coroutine
 * launched on the injected scope. Each event maps to one action: loading the URL on attach,
 * remembering the position on pause, toggling close-button visibility, or closing. Closing cancels
 * the held job, pauses playback and finishes the hosting activity.
 */
package app.videoplayer

import android.app.Activity
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

@ExperimentalCoroutinesApi
class VideoPlayerController(
    val view: VideoPlayerView,
    private val videoUrl: String,
    viewStateEvents: ReceiveChannel<ViewState>,
    private val scope: CoroutineScope
) : VideoController, CoroutineScope by scope {

    /**
     * Last position reported by a VideoPaused event; starts at 0.
     */
    internal var seekPosition: Int = 0
    var job: Job? = null

    init {
        launch {
            // Runs until the channel closes or the scope is cancelled; consumeEach cancels the
            // channel when it exits.
            viewStateEvents.consumeEach { viewEvent ->
                when (viewEvent) {
                    is ViewState.ViewAttached -> {
                        (view as VideoPlayerViewImpl).setVideoUrl(videoUrl)
                    }
                    is ViewState.VideoPaused -> seekPosition = viewEvent.seekPosition

                    is ViewState.VideoCompleted -> close()

                    is ViewState.VideoError -> close()

                    is ViewState.BackPressed -> close()

                    is ViewState.ControlsToggle -> {
                        (view as VideoPlayerViewImpl).closeButtonLayout?.apply {
                            this.visibility = if (this.visibility == View.VISIBLE) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                        }
                    }

                    is ViewState.Dismissed -> {
                        close()
                    }
                }
            }
        }
    }

    fun close() {
        job?.cancel()
        (view as VideoPlayerViewImpl).pause()
        // Requires the video view's context to be an Activity, otherwise this cast throws.
        val context = view.videoView.context as Activity
        context.finish()
    }

    fun cancelJob() {
        job?.cancel()
    }
}
