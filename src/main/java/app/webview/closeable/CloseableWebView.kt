/*
 * Wraps a WebView inside a container layout and hands close-button taps to its presenter. The
 * WebView is set up for JavaScript, DOM storage and wide-viewport pages. historyClearPending marks
 * that back history should be cleared once the next page finishes loading, so a newly shown URL,
 * or the blank page loaded on close, starts without the previous back stack.
 */
package app.webview.closeable

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract

class CloseableWebView(val webViewContainer: LinearLayout) : CloseableWebViewContract.View {

    override lateinit var presenter: CloseableWebViewContract.Presenter
    val webView: WebView = webViewContainer.findViewById(R.id.draratix_webview)
    internal var historyClearPending = false

    init {
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Clearing only after the load finishes leaves the page just loaded as the only
                // history entry.
                if (historyClearPending) {
                    historyClearPending = false
                    webView.clearHistory()
                }
                super.onPageFinished(view, url)
            }
        }
        webViewContainer.findViewById<ImageView>(R.id.draratix_close_button).setOnClickListener {
            DraraTixLog.d("Closing new window.")
            (presenter as CloseableWebViewPresenter).closeWebView()
        }
    }

    fun loadUrl(url: String, clearHistory: Boolean) {
        historyClearPending = clearHistory
        webView.loadUrl(url)
    }
}
