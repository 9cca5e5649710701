/*
 * Receives MRAID commands from JavaScript in a WebView and forwards each one, arguments unchanged,
 * to the registered MraidEventListener. Until setListener is called the listener is null and every
 * command is dropped silently.
 */
package app.cache.store

import android.webkit.JavascriptInterface
import webview.MraidInterface

/**
 * Creates a [MraidInterface] to allow for JS Mraid communication.
 */
internal class MraidBridge : MraidInterface {

    /**
     * Holds a single listener, and setListener replaces any earlier one.
     */
    private var listener: MraidEventListener? = null

    /**
     * Handle the Mraid 'close' JS command.
     */
    @JavascriptInterface
    override fun close() {
        // JavascriptInterface methods are called on the WebView's JavaBridge thread rather than
        // the main thread, so listener callbacks run there too.
        listener?.close()
    }

    /**
     * Handle the Mraid 'open' JS command.
     *
     * @param url the URL to open
     */
    @JavascriptInterface
    override fun open(url: String) {
        listener?.open(url)
    }


    /**
     * Handle the Mraid 'setOrientationProperties' JS command.
     *
     * @param allowOrientationChange whether to allow orientation changes
     * @param forceOrientation orientation to force if it doesn't allow changes
     */
    @JavascriptInterface
    override fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        listener?.setOrientationProperties(allowOrientationChange, forceOrientation)
    }


    /**
     * Handle the Mraid 'playVideo' JS command.
     *
     * @param url the video url
     */
    @JavascriptInterface
    override fun playVideo(url: String) {
        listener?.playVideo(url)
    }


    /**
     * Handle the Mraid 'useCustomClose' JS command.
     *
     * @param useCustomClose whether to use a custom close button or not
     */
    @JavascriptInterface
    override fun useCustomClose(useCustomClose: Boolean) {
        listener?.useCustomClose(useCustomClose)
    }

    /**
     * params is passed on as the raw string from JavaScript, and parsing is left to the listener.
     */
    @JavascriptInterface
    override fun createCalendarEvent(params: String) {
        listener?.createCalendarEvent(params)
    }

    @JavascriptInterface
    override fun storePicture(uri: String) {
        // The uri is forwarded exactly as the page supplied it.
        listener?.storePicture(uri)
    }

    fun setListener(onMraidEventListener: MraidEventListener) {
        this.listener = onMraidEventListener
    }
}
