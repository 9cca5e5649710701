/*
 * Runs JavaScript in an Android WebView. loadSharedJs embeds a script in an HTML page and suspends
 * until the page finishes loading. evaluate runs more JavaScript on the main thread, and close
 * tears the WebView down. reportUncaughtError checks messages for known JavaScript error texts; on
 * a match it tells the listeners, reports a client error and sets a flag that LoadingClient reads
 * when the page finishes. The lateinit webview must be assigned before any of these calls.
 */
package app.controller

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import app.cache.store.ClientErrorType
import app.init.Initializer
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreWebView(val context: Context): JsEngine {
    lateinit var webview: WebView
    private val listeners = mutableListOf<Initializer.ErrorListener>()
    /**
     * Set by reportUncaughtError when a message matches, and read by LoadingClient. Nothing in
     * this class clears it, so once it is set, later loads also resume with false.
     */
    private var hasError = false
    internal var errorController: ClientErrorControllerIf? = null

    /**
     * Evaluate some JavaScript on the webview.
     *
     * @param value The JavaScript that should be evaluated
     * @param callback An optional callback providing the result as a String
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override suspend fun evaluate(value: String, callback: ((String) -> Unit)?) {
        // WebView calls must happen on the UI thread, hence the switch to Main. The script is
        // flattened to one line by joining its lines with spaces, so the indented lines "a = 1;"
        // and "b = 2;" become "a = 1; b = 2;".
        withContext(Dispatchers.Main) {
            webview.evaluateJavascript(
                value.trimIndent().trimMargin().lines().joinToString(" "),
                callback?.let { ValueCallback<String> { result -> it(result) } })
        }
    }

    @SuppressLint("AddJavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        webview.addJavascriptInterface(obj, name)
    }

    fun reportUncaughtError(message: String) {
        DraraTixLog.longDebugLog("DraraTixCore", message)
        // Matching is by substring, so "Uncaught TypeError: x is undefined" matches, and so does
        // any message containing "Unexpected token" even without "Uncaught". Messages that don't
        // match are only logged.
        if (errorPatterns.any { message.contains(it) }) {
            DraraTixLog.e("Core threw an uncaught error. $message")
            // A copy is walked, since a listener may remove itself while it is told.
            listeners.toList().forEach { it.reportError(message) }
            hasError = true

            errorController?.sendClientError(
                ClientErrorType.HYPRErrorCollectionTypeJavaScriptEvaluation,
                message.take(800)
            )
        }
    }

    /**
     * The client is installed before loading so that its onPageFinished sees this load. The
     * coroutine resumes only from there: with true, or with false if hasError has been set.
     */
    suspend fun loadSharedJs(script: String): Boolean = suspendCoroutine { continuation ->
        webview.webViewClient = LoadingClient(continuation, this, script)

        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
            </head>
            <body>
                <script>$script</script>
            </body>
            </html>
            """

        DraraTixLog.d("Loading shared JS...")
        webview.loadDataWithBaseURL("file://", html, "text/html", "UTF-8", null)
    }

    override fun close() {
        webview.settings.javaScriptEnabled = false
        // Swapping in a plain client stops LoadingClient from receiving further callbacks. The
        // webview can't be used after destroy.
        webview.webViewClient = WebViewClient()
        webview.webChromeClient = null
        webview.loadUrl("about:blank")
        webview.destroy()
    }

    fun addListener(listener: Initializer.ErrorListener) {
        listeners += listener
    }

    fun removeListener(listener: Initializer.ErrorListener) {
        listeners -= listener
    }

    private val errorPatterns = listOf(
        "Uncaught ReferenceError",
        "Uncaught SyntaxError",
        "Unexpected token",
        "Uncaught TypeError"
    )
    
    class LoadingClient(
        private val continuation: Continuation<Boolean>,
        private val coreWebView: CoreWebView,
        script: String
    ): WebViewClient() {
        // A load can report its finish more than once (frames, redirects); only the first resumes.
        private var finished = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            DraraTixLog.d("onPageFinished for core WebView")
            if (finished) return
            finished = true
            if (coreWebView.hasError) {
                continuation.resume(false)
            } else {
                continuation.resume(true)
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            DraraTixLog.d("onPageStarted")
        }
    }
}
