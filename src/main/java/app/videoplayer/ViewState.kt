package app.videoplayer

/**
 * Events the player view sends to the controller; only VideoPaused carries data, the paused
 * position.
 */
sealed class ViewState {
    object BackPressed : ViewState()
    object VideoCompleted : ViewState()
    object VideoError : ViewState()
    object ViewAttached : ViewState()
    object ControlsToggle : ViewState()
    object Dismissed : ViewState()
    data class VideoPaused(val seekPosition: Int) : ViewState()
}
