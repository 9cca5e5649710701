/*
 * Wraps a WebView that turns on JavaScript, DOM storage, zoom, multiple windows and cookies when
 * built, and can override the user agent. After destroy, a flag makes later loadUrl and interface
 * calls log an error and do nothing. Interface names are kept in a set, so duplicate adds and
 * removes are skipped and all remaining ones are removed at teardown. The listener hears only real
 * visibility flips.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal open class ManagedWebView(context: Context, val userAgent: String?) : WebView(context) {

    /**
     * Holds the last visibility state, so onVisibilityChanged can tell a real change from a
     * repeat.
     */
    var isVisible: Boolean
    var visibilityChangedListener: ((Boolean) -> Unit)? = null
    /**
     * Holds the URL that was showing when stopLoading last ran, and is cleared again by
     * clearHistory.
     */
    var cancelledUrl: String? = null
        private set
    /**
     * Holds the names of the interfaces now added, so duplicates are skipped and destroy can
     * remove each one.
     */
    private val jsInterfaces: MutableSet<String> = HashSet()
    private var isDestroyed = false

    init {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            displayZoomControls = false
            builtInZoomControls = true
            setSupportMultipleWindows(true)
            // A null or blank value keeps the WebView's default user agent string.
            if (!this@ManagedWebView.userAgent.isNullOrBlank()) {
                this.userAgentString = this@ManagedWebView.userAgent
            }
        }

        settings.mediaPlaybackRequiresUserGesture = false
        // Mixed content mode and third-party cookies need Lollipop APIs, so older devices only
        // turn on cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        isVisible = visibility == VISIBLE
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val isVisible = visibility == VISIBLE
        // GONE to INVISIBLE counts as not visible both times, so the listener is not called.
        if (isVisible != this.isVisible) {
            this.isVisible = isVisible
            visibilityChangedListener?.invoke(this.isVisible)
        }
    }

    override fun loadUrl(url: String) {
        if (isDestroyed) {
            DraraTixLog.e("Load URL called when webview destroyed")
        } else {
            super.loadUrl(url)
        }
    }

    override fun stopLoading() {
        DraraTixLog.d("stopLoading called for ${url}")
        cancelledUrl = url
        super.stopLoading()
    }

    override fun clearHistory() {
        cancelledUrl = null
        super.clearHistory()
    }

    /**
     * Safely add a javascript interface.
     *
     * Note: Ignores calls where the interface has already been added.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(jsInterface: Any, jsInterfaceName: String) {
        when {
            isDestroyed -> DraraTixLog.e("addJavascriptInterface called when webview destroyed")
            // Set.add returns false for a name already added, so the second add does not reach the
            // WebView.
            jsInterfaces.add(jsInterfaceName) -> super.addJavascriptInterface(jsInterface, jsInterfaceName)
        }
    }

    /**
     * Safely remove a javascript interface.
     *
     * Note: Ignores calls where the interface has already been removed.
     */
    override fun removeJavascriptInterface(jsInterfaceName: String) {
        when {
            isDestroyed -> DraraTixLog.e("removeJavascriptInterface called when webview destroyed")
            // Set.remove returns false if the name is not there, so removing it twice calls the
            // WebView once.
            jsInterfaces.remove(jsInterfaceName) -> super.removeJavascriptInterface(jsInterfaceName)
        }
    }

    /**
     * Tears down the WebView; the actual destroy is posted to run afterwards.
     */
    override fun destroy() {
        if (isDestroyed) {
            DraraTixLog.e("Multiple calls to on DraraTixWebView.destroy().  Ignoring.")
        } else {
            // Runs before isDestroyed is set, because the loadUrl override would otherwise refuse
            // the blank page.
            loadUrl("about:blank")
            onPause()
            removeAllViews()
            // Calls super directly, because the override would remove from the set while it is
            // being iterated.
            jsInterfaces.forEach { super.removeJavascriptInterface(it) }
            jsInterfaces.clear()

            isDestroyed = true
            visibilityChangedListener = null
            webChromeClient = null
            webViewClient = null

            // Inside the lambda, super.destroy is WebView's own destroy, so the isDestroyed guard
            // does not block it.
            post { super.destroy() }
        }
    }
}
