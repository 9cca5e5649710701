/*
 * Drives a CloseableWebView. It attaches itself as the view's presenter on construction, loads
 * http or https URLs and shows the container, and hides the container again on close or when back
 * navigation runs out. The parent presenter is told of each show and hide.
 */
package app.webview.closeable

import android.view.View
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract

class CloseableWebViewPresenter(
    internal val view: CloseableWebViewContract.View,
    private val parentPresenter: CloseableWebViewContract.ParentPresenter,
) :
    CloseableWebViewContract.Presenter {

    init {
        view.presenter = this
    }

    override fun showUrl(url: String) {
        // URLs with any other scheme are only logged; the container stays as it was and the parent
        // is not notified.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            DraraTixLog.w("URL($url) does not start with http or https")
        } else {
            (view as CloseableWebView).loadUrl(url, true)
            view.webViewContainer.visibility = View.VISIBLE
            parentPresenter.onWebViewShown()
        }
    }

    override fun onBackPressed(): Boolean {
        val viewVisible = (view as CloseableWebView).webViewContainer.visibility == View.VISIBLE

        return if (!viewVisible) {
            false
        } else {
            // Back first steps through the WebView history and closes the view only when none is
            // left; true is returned whenever the container was visible.
            if (view.webView.canGoBack()) {
                view.webView.goBack()
                true
            } else {
                closeWebView()
                true
            }
        }
    }

    fun closeWebView() {
        (view as CloseableWebView).historyClearPending = true
        // Together with the pending flag, loading the blank page unloads the old content and
        // clears history once it finishes.
        view.webView.loadUrl("about:blank")
        view.webViewContainer.visibility = View.GONE
        parentPresenter.onWebViewHidden()
    }
}
