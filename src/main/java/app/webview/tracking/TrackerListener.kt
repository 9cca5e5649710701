/*
 * Player callbacks: onProgress carries duration and position as Longs, and onVolumeChanged carries
 * a Float percent; the rest carry nothing.
 */
package app.webview.tracking

interface TrackerListener {
    fun onProgress(duration: Long, position: Long)
    fun onShown()
    fun onPlayed()
    fun onPaused()
    fun onResumed()
    fun onEnded()
    fun onStopped()
    fun onSkipped()
    fun onBuffered()
    fun onMuted()
    fun onUnmuted()
    fun onVolumeChanged(percent: Float)
    fun onError()
    fun onClick()
    fun onPlaybackReady()
}
