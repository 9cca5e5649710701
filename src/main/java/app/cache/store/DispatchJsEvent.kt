package app.cache.store

import android.webkit.WebView
import org.json.JSONObject

/**
 * Fires a DOM CustomEvent in the page; the result callback is null, so nothing is returned.
 */
class DispatchJsEvent(private val webView: WebView, private val eventName: String, private val eventDetail: String) {
    fun invoke() {
        // Quote both values as JS string literals so they cannot break out of the script
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(${JSONObject.quote(eventName)}, { detail: ${JSONObject.quote(eventDetail)} }));", null)
    }
}
