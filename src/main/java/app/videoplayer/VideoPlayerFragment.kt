/*
 * Inflates the video layout, hands it to VideoPlayerViewImpl, and drives playback from lifecycle
 * callbacks. onResume starts or seeks the video and launches a ProgressPoller, storing the job on
 * the controller. onPause pauses playback and cancels that job. onDestroyView detaches listeners
 * and views, and onDestroy cancels the scope given at construction. The presenter and view are
 * cast to VideoPlayerController and VideoPlayerViewImpl, so only those types work here.
 */
package app.videoplayer

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import video.controls.VideoControllerView

/**
 * A fragment used to handle playing video using the [VideoPlayerViewImpl].
 * Manages the [VideoPlayerController] in MVP fashion.
 */
@ExperimentalCoroutinesApi
internal class VideoPlayerFragment(
    private val videoPlayerView: VideoPlayerView,
    presenter: VideoController,
    private val scope: CoroutineScope
) : Fragment(), CoroutineScope by scope {

    private val presenter: VideoController = presenter

    /**
     * Rebuilds the close button's layout params from the current context so they match the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val controller = presenter as VideoPlayerController
        val view = controller.view as VideoPlayerViewImpl
        view.closeButtonLayout?.layoutParams = VideoControllerView.createLayoutParams(view.context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.draratix_video_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (videoPlayerView as VideoPlayerViewImpl).attachView(view)
    }

    override fun onResume() {
        super.onResume()
        val controller = (presenter as VideoPlayerController)
        val view = (controller.view as VideoPlayerViewImpl)
        if (!view.videoView.isPlaying()) {
            val seekPosition = controller.seekPosition
            view.videoView.requestFocus()

            DraraTixLog.d("Resume video to $seekPosition")
            // A position above 0 means the video was already prepared, so playback resumes
            // directly. Otherwise the listener seeks to controller.seekPosition once preparation
            // finishes.
            if (view.videoView.currentPosition > 0) {
                DraraTixLog.d("Resuming video")
                view.videoView.start()
            } else {
                view.videoView.setOnPreparedListener(SeekOnPreparedListener(view, seekPosition))
            }
            // The job is stored on the controller so that onPause can cancel the poller.
            controller.job = controller.launch { ProgressPoller(controller).poll(this) }
        }
    }

    override fun onPause() {
        (presenter as VideoPlayerController).let {
            (it.view as VideoPlayerViewImpl).pause()
            // pause() first sends VideoPaused with the current position, then the polling job is
            // cancelled.
            it.cancelJob()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope ends every coroutine launched in it; the fragment also delegates
        // its own CoroutineScope to it.
        scope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (videoPlayerView as VideoPlayerViewImpl).let {
            // Clears listeners and child views of the destroyed hierarchy. Nulling
            // closeButtonLayout makes the next attachView create a new close button instead of
            // reusing this one.
            it.videoView.setOnPreparedListener(null)
            it.videoView.setOnErrorListener(null)
            it.playerContainer?.setOnClickListener(null)
            it.playerContainer?.removeAllViews()
            it.closeButtonLayout?.removeAllViews()
            it.closeButtonLayout = null
        }
    }
}
