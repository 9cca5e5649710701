package app.controller

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Adapter that forwards [WebView] console messages to a [CoreWebView]
 *
 * @param sink the callback for messages from the JS layer
 */
class ConsoleLogClient(
    private val sink: CoreWebView
) : WebChromeClient() {

    /**
     * Forwards every console message to [sink]
     *
     * @return always true, as every message is handled
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Every message, whatever its level, is reported as an uncaught error.
        sink.reportUncaughtError(consoleMessage.message())

        // Returning true marks the message as handled by this client.
        return true
    }
}
