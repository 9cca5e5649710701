/*
 * A player view that is given a URL, attached to a host View, and paused on request.
 */
package app.videoplayer

import android.view.View

interface VideoPlayerView {
    fun attachView(view: View)
    fun setVideoUrl(url: String)
    fun pause()
}
