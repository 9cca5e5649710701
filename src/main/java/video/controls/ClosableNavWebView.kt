/*
 * Builds a vertical layout with a black 45dp header holding a close button above a ManagedWebView,
 * and wires an AdWebViewClient whose page listener hands control back to
 * DraraTixBaseViewController. The close button calls removeClosableWebView(true), and so does a
 * back press once the webview history is exhausted. An external app launch, or a starting URL that
 * WebUtils.startUrlIntent handles, blanks the page and calls removeClosableWebView(false).
 * onCreateWindow lets a pending new-window request be served by this webview. The companion
 * exposes construction as a function value.
 */
package video.controls

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.util.AdWebViewClient
import app.util.AdWebViewClient.WebUtils
import app.util.ManagedWebView
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * ClosableNavWebView shows a ManagedWebView below a menu bar whose button closes (hides) the webview.
 * Back presses go back to the previous page within the webview.
 */
internal class ClosableNavWebView(context: Context,
                                  baseViewController: DraraTixBaseViewController,
                                  val webView: ManagedWebView,
                                  val webViewClient: AdWebViewClient) : LinearLayout(context) {

    init {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.BLACK)

        //webView header
        val headerView = RelativeLayout(context)
        headerView.setBackgroundColor(Color.BLACK)
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // A 10dp left margin, converted to pixels, keeps the close button off the left edge while
        // it stays vertically centered.
        params.setMargins(WebUtils.dpToPx(10, context), 0, 0, 0)
        val closeButton = CloseButton(context)
        closeButton.setOnClickListener(CloseClickListener(baseViewController))
        headerView.addView(closeButton, params)

        //our webview
        webView.setBackgroundColor(Color.BLACK)
        // Attaches the client and its page listener before the webview is added to this layout.
        setupWebView(baseViewController)

        //add views to layout
        addView(headerView, RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, WebUtils.dpToPx(45, context)))
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(controller: DraraTixBaseViewController) {
        // With multiple windows unsupported, links that target a new window load in this same
        // webview.
        webView.settings.setSupportMultipleWindows(false)
        webViewClient.pageListener = object : AdWebViewClient.PageListener {
            // Unlike the close button and back-out paths, this passes false to
            // removeClosableWebView after blanking the page.
            override fun onExternalAppLaunched(view: WebView) {
                view.loadUrl("about:blank")
                controller.removeClosableWebView(false)
            }

            override fun onPageFinished(url: String) {}

            // A load error is handled like a back press: the webview steps back in history if it
            // can, otherwise the view is removed.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                DraraTixLog.e("Error loading url, $failingUrl with error message, $description")
                onBackPressed(controller)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // When WebUtils.startUrlIntent reports true for the starting URL, the page is
                // blanked and the view removed, the same as an external app launch.
                if (WebUtils.startUrlIntent(context, url)) {
                    view.loadUrl("about:blank")
                    controller.removeClosableWebView(false)
                }
            }

            // Whether a URL load is overridden is decided by WebUtils.handleUrlLoading, which
            // receives this listener.
            override fun shouldOverrideUrl(view: WebView, url: String): Boolean
                    = WebUtils.handleUrlLoading(this, view, url)

        }
        webView.setWebViewClient(webViewClient)
    }

    // Returns true because we handled back button press
    fun onBackPressed(baseViewController : DraraTixBaseViewController) : Boolean {
        // Walks back through webview history first. removeClosableWebView(true) is reached only
        // when there is no earlier page. onReceivedError also relies on this path.
        if (webView.canGoBack()) {
            DraraTixLog.d("DraraTixWebViewWithClosableNavBar WebView going back. WebView going back.")
            webView.goBack()
        } else {
            DraraTixLog.d("DraraTixWebViewWithClosableNavBar - hiding and showing primary.")
            baseViewController.removeClosableWebView(true)
        }
        return true
    }


    class CloseClickListener(private val controller: DraraTixBaseViewController) : View.OnClickListener {
        /**
         * On close of the secondary web view, reveal the primary view again.
         * @param v the clicked view
         */
        override fun onClick(v: View) {
            DraraTixLog.d("Closing new window.")
            controller.removeClosableWebView(true)
        }
    }

    fun onCreateWindow(resultMsg: Message) {
        (resultMsg.obj as WebView.WebViewTransport).webView = webView
        resultMsg.sendToTarget()
    }

    fun loadClickThroughUrl(clickThroughUrl: String) {
        webView.loadUrl(clickThroughUrl)
    }

    /**
     * Destroys only the webview; the header and this layout remain.
     */
    fun destroy() = webView.destroy()

    companion object Factory {
        // Takes an Activity as the Context and forwards all four arguments unchanged to the
        // constructor.
        val factory: (Activity, DraraTixBaseViewController, ManagedWebView, AdWebViewClient) -> ClosableNavWebView =
            { activity, baseViewController, webView, client ->
                ClosableNavWebView(activity, baseViewController, webView, client)
            }
    }

}
