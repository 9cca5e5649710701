package app.videoplayer

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.draratix.android.R
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import video.controls.VideoControllerView

/**
 * Class responsible for setting up the player and view used for playing video.  Also manages the
 * lifecycle of the VideoView attached
 *
 */
@ExperimentalCoroutinesApi
internal class VideoPlayerViewImpl(
    /**
     * Channel used to alert the controller when important events related
     * to video playback occur.
     */
    val viewStateChannel: SendChannel<ViewState>
) : VideoPlayerView {
    /**
     * Application context, set in attachView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var closeButtonLayout: VideoControllerView? = null
    lateinit var videoView: VideoView
    var playerContainer: ViewGroup? = null

    override fun attachView(view: View) {
        context = view.context.applicationContext

        videoView = view.findViewById(R.id.draratix_video_view)
        playerContainer = view.findViewById(R.id.draratix_video_player_fragment_view)

        val params = VideoControllerView.createLayoutParams(context)
        // On re-attach the existing close-button view is reused and only its layout params are
        // updated. Otherwise a new one is created hidden and added to the container.
        if (closeButtonLayout != null) {
            closeButtonLayout?.layoutParams = params
        } else {
            closeButtonLayout = VideoControllerView(context, true)
            closeButtonLayout?.visibility = View.INVISIBLE
            playerContainer?.addView(closeButtonLayout, params)
        }

        playerContainer?.setOnClickListener {
            // trySend() never suspends and its result is ignored, so an event the channel does not
            // accept is lost.
            viewStateChannel.trySend(ViewState.ControlsToggle)
        }

        videoView.setOnCompletionListener {
            viewStateChannel.trySend(ViewState.VideoCompleted)
        }

        videoView.setOnErrorListener { mediaPlayer, what, extra ->
            viewStateChannel.trySend(ViewState.VideoError).isSuccess
        }

        closeButtonLayout?.setCloseButtonOnClickListener {
            viewStateChannel.trySend(ViewState.Dismissed)
        }

        viewStateChannel.trySend(ViewState.ViewAttached)
    }

    override fun setVideoUrl(url: String) {
        videoView.setVideoURI(Uri.parse(url))
    }

    /**
     * The position is published before pausing so that a later resume can seek back to it.
     */
    override fun pause() {
        viewStateChannel.trySend(ViewState.VideoPaused(videoView.currentPosition))
        videoView.pause()
    }
}
