/*
 * Each method handles one creative request: closing, opening or playing a URL, orientation, custom
 * close, calendar events and stored pictures.
 */
package webview

/**
 * The MRAID commands a creative sends.
 */
interface MraidInterface {
    fun close()
    fun open(url: String)
    fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun playVideo(url: String)
    fun useCustomClose(useCustomClose: Boolean)
    fun createCalendarEvent(params: String)
    fun storePicture(uri: String)
}
