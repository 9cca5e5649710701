/*
 * Waits 8000 ms after a VAST thank-you page starts to load. If the page is still incomplete by
 * then, it reports a client error and dismisses the ad.
 */
package app.util

import app.cache.store.ClientErrorType
import com.draratix.android.sdk.activity.DraraTixVastViewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ThankYouPageCoroutine(private val controller: DraraTixVastViewController) {

    /**
     * invoke is declared on CoroutineScope, so isActive below reads that scope's job and a
     * cancelled wait stops without reporting.
     */
    suspend operator fun CoroutineScope.invoke() {
        delay(8000L)
        if (!isActive) return
        // WebView progress runs from 0 to 100. Any value below 100 after the wait means the page
        // has not fully loaded.
        if (controller.webView.progress != 100) {
            controller.clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorExitingAd,
                "Error loading the thank you page for vast.",
                2
            )
            controller.dismissAd()
        }
    }
}
