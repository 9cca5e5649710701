/*
 * Handles a load error in the VAST ad's web view. It logs the error code, description and URL,
 * hides the web view, and dismisses the ad.
 */
package app.util

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.utility.DraraTixLog

internal class VastWebViewClient(private val controller: DraraTixVastViewController) : WebViewClient() {

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)

        DraraTixLog.d("ERROR: $errorCode $description")
        DraraTixLog.d("ERROR: $failingUrl")

        // GONE hides the web view and also removes it from layout before the ad is dismissed.
        controller.webView.visibility = View.GONE
        controller.dismissAd()
    }
}
