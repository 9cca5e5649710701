/*
 * Creates the video player fragment with its dependencies. The defaults build one channel shared
 * by the view and the controller, and one scope shared by the controller and the fragment, so
 * events sent by the view reach that controller. instantiate supplies those instances for
 * VideoPlayerFragment and leaves every other class to the default FragmentFactory.
 */
package app.videoplayer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel

/**
 * A [VideoPlayerFragment] factory used to initialize the needed VideoPlayerFragment
 */
@ExperimentalCoroutinesApi
internal class VideoPlayerFragmentFactory(
    url: String,
    viewStateChannel: Channel<ViewState> = Channel(Channel.BUFFERED),
    scope: CoroutineScope = MainScope(),
    view: VideoPlayerView = VideoPlayerViewImpl(viewStateChannel),
    presenter: VideoController = VideoPlayerController(view, url, viewStateChannel, scope)
) : FragmentFactory() {

    /**
     * Held as fields so every fragment this factory creates receives the same scope, view and
     * presenter instances.
     */
    private val scope = scope
    private val view = view
    private val presenter = presenter

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {

        // Matches on the fully qualified class name that the FragmentManager passes in.
        return if (className == VideoPlayerFragment::class.java.name) {
            VideoPlayerFragment(view, presenter, scope)
        } else {
            super.instantiate(classLoader, className)
        }
    }
}
