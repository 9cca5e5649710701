/*
 * Handles page events for a full-screen ad web view by updating flags on its controller and
 * logging. Finished pages can mark the ad ready, errors set pageLoadFailed, and launching an
 * external app clears webViewLoading.
 */
package app.util

import android.graphics.Bitmap
import android.webkit.WebView
import com.draratix.android.sdk.activity.DraraTixBaseFullScreenWebViewController
import com.draratix.android.sdk.utility.DraraTixLog

internal class FullScreenWebClient(private val controller: DraraTixBaseFullScreenWebViewController) :
    AdWebViewClient.PageListener {

    override fun onPageFinished(url: String) {
        controller.threadAssert.runningOnMainThread()

        DraraTixLog.d("onPageFinished for url - $url")
        // onPageReady is only called while a page load is still pending, so later page finishes do
        // not report readiness again.
        if (controller.pageLoadPending) {
            controller.onPageReady(true)
        }

        // The listener is optional, and the safe call skips it when it is null.
        controller.webViewListener?.onPageFinished(url, false)
    }

    override fun onReceivedError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        DraraTixLog.e("onReceivedError called with description - $description for url - $failingUrl")
        controller.pageLoadFailed = true
    }

    override fun onExternalAppLaunched(webView: WebView) {
        controller.webViewLoading = false
    }

    override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
        DraraTixLog.d("onPageStarted for url: $pageUrl")
        AdWebViewClient.WebUtils.startUrlIntent(view.context, pageUrl)
    }

    /**
     * URL override decisions are handed to the shared WebUtils helper together with this listener.
     */
    override fun shouldOverrideUrl(view: WebView, url: String) = AdWebViewClient.WebUtils.handleUrlLoading(this, view, url)
}
