/*
 * Each call carries one update: screen and view size, viewability, a PlayerState, or which device
 * features are supported.
 */
package webview

/**
 * Pushes MRAID state to the page. Implemented by [WebViewBridge].
 */
interface JsBridge {
    fun sendSizeAndPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int)

    fun sendViewableChange(viewable: Boolean)

    fun sendStateChange(state: PlayerState)

    fun sendSupports(sms: Boolean, tel: Boolean, calendar: Boolean, storePicture: Boolean, inlineVideo: Boolean)
}
