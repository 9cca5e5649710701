/*
 * Loads an MRAID ad into an off-screen WebView before it is shown, and keeps it until it is
 * displayed or dropped. preloadOffer installs a WebViewClient and exposes this view and the MRAID
 * bridge to page JavaScript. It then POSTs the catalog parameters to the ad's preload URL and
 * starts a page-ready timer and a hold timer on the MraidPreloadHandler. Timer expiries and load
 * errors go through abortWithError, which empties the handler queue, asks the PreloadListener to
 * drop this view and destroys it. Both timeouts are ignored once markDisplayed has run. JavaScript
 * bridge calls are forwarded to appJSInterface; pageReady and abort are retried on the handler
 * until an app interface is attached.
 */
package app.ads.preload

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import app.power.PowerSaveModeListener

import app.util.ManagedWebView
import app.util.AdWebViewClient.WebUtils
import app.cache.store.MraidBridge
import app.offer.model.MraidAdContent
import app.web.callbacks.WebPageCallbacks

import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog

import kotlin.text.Charsets

/**
 * Registers itself as the handler's TimeoutListener during construction, so the handler reports
 * timeouts to whichever view set itself last.
 */
@SuppressWarnings("ViewConstructor")
internal class MraidPreloadView(applicationContext: Context,
                       val placementName: String,
                       val mraidPreloadHandler: MraidPreloadHandler,
                       private val mraidPreloadedWebViewListener: PreloadListener,
                       val mraidJSInterface: MraidBridge = MraidBridge(),
                       queryParams: ParameterCollectorIf,
                       placementId: Long,
                       powerSaveModeListener: PowerSaveModeListener) : ManagedWebView(
        applicationContext, null), WebPageCallbacks, MraidPreloadHandler.TimeoutListener {

    internal var adId: String? = null
    internal var rewardToken: String? = null
    /**
     * Incremented on every preloadOffer call, including calls that return early because the ad has
     * no preload URL.
     */
    internal var preloadMraidCalled: Int = 0
    /**
     * True until preloadOffer starts a load; while true, onPageFinished returns without doing
     * anything.
     */
    internal var blankPage: Boolean = true
    var appJSInterface: WebPageCallbacks? = null
    /**
     * Set only by markDisplayed; once true, neither timeout aborts the view.
     */
    internal var displayed: Boolean = false
    val placementId : Long
    /**
     * Set by pageReady from JavaScript and reset by each preloadOffer.
     */
    var pageReadyCalled: Boolean = false

    init {
        this.placementId = placementId
        mraidPreloadHandler.setListener(this)
        blankPage = true
    }

    override fun onHoldTimeout() {
        if (!displayed) {
            abortWithError("Preloaded MRAID ad hold timer timed out for $placementName. Clearing from MRAID cache.")
        }
    }

    override fun onPageReadyTimeout() {
        if (!displayed) {
            // The listener hears onPageLoadTimeout first, then destroyPreloadedWebView through
            // abortWithError, both for the same placement.
            mraidPreloadedWebViewListener.onPageLoadTimeout(placementName)
            abortWithError("Page ready timer timed out during preload for $placementName. Clearing from MRAID cache.")
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("AddJavascriptInterface")
    fun preloadOffer(ad: MraidAdContent, catalogFrameParams: String) {
        DraraTixLog.d("preloadMraidOffer for placement $placementName")
        preloadMraidCalled++
        rewardToken = ad.rewardToken
        blankPage = false
        pageReadyCalled = false
        adId = ad.id
        // Clears timers and pending bridge retries left by any earlier preload on this view.
        mraidPreloadHandler.removeCallbacksAndMessages(null)

        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                DraraTixLog.d("WebView onPageStarted for url - $url")
            }

            @Suppress("DEPRECATION")
            override fun onPageFinished(view: WebView, url: String) {
                DraraTixLog.d("WebView onPageFinished for url - $url")
                if (blankPage) {
                    DraraTixLog.i("Mraid ad was cleared before WebView was finished loading.")
                    return
                }
                if ("about:blank" == url) {
                    DraraTixLog.i("about:blank finished loading so ignoring firing MRAID events.")
                    return
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                // On API 23 and above this overload fires for every failed resource, so a
                // sub-resource failure also aborts the preload.
                abortWithError("onReceivedError called while loading in MRAID ad")
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.url != null && request.url.toString() == this@MraidPreloadView.url) {
                    abortWithError("onReceivedHttpError called while loading in MRAID ad")
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                abortWithError("deprecated onReceivedError called while loading in MRAID ad: $description")
            }
        }

        // With no preload URL, the client is installed but nothing loads and no timers start.
        val url = ad.preloadPlayerUrl ?: return
        addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        addJavascriptInterface(mraidJSInterface, "mraidJSInterface")
        // catalogFrameParams become a UTF-8 query-string body sent with POST rather than appended
        // to the URL.
        val postData = WebUtils.buildQueryString(catalogFrameParams)
                .toByteArray(charset = Charsets.UTF_8)
        postUrl(url, postData)
        // The ad's timeouts are in seconds; for example, preloadedReadyTimeout 5 gives a 5000 ms
        // page-ready timer.
        mraidPreloadHandler.startPageReadyTimer(ad.preloadedReadyTimeout * 1000)
        mraidPreloadHandler.startHoldTimer(ad.webviewTimeout * 1000)
    }

    fun abortWithError(errorMsg: String) {
        DraraTixLog.e(errorMsg)
        // Removing every callback also drops pending pageReady and abort retries, so none runs
        // against the destroyed view.
        mraidPreloadHandler.removeCallbacksAndMessages(null)
        mraidPreloadedWebViewListener.destroyPreloadedWebView(this)
        destroy()
    }

    fun markDisplayed() {
        displayed = true
    }

    fun cancelTimers() {
        mraidPreloadHandler.removeCallbacksAndMessages(null)
    }

    // Without an attached app interface the call is handed to the preload handler.
    @JavascriptInterface
    override fun pageReady() {
        // The page is ready, so the page-ready timeout no longer applies (the timer lives on the
        // main thread).
        pageReadyCalled = true
        mraidPreloadHandler.post { mraidPreloadHandler.cancelPageReadyTimer() }
        appJSInterface?.pageReady()
        // While no app interface is attached, pageReady reruns every 100 ms and re-posts the timer
        // cancel each time; an app attaching after 250 ms gets the call on the third retry. The
        // loop stops only when an interface attaches or abortWithError or cancelTimers clears the
        // handler.
        appJSInterface ?: mraidPreloadHandler.postDelayed({ pageReady() }, RETRY_DELAY_MILLIS)
    }

    @JavascriptInterface
    override fun abort(context: String) {
        appJSInterface?.abort(context)
        // Retried the same way as pageReady, passing the same context string on each attempt.
        appJSInterface ?: mraidPreloadHandler.postDelayed({ abort(context) }, RETRY_DELAY_MILLIS)
    }

    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {

    }

    @JavascriptInterface
    override fun adDidComplete() {
        // Unlike pageReady and abort, this and the calls below are dropped, not retried, while no
        // app interface is attached.
        appJSInterface?.adDidComplete()
    }

    @JavascriptInterface
    override fun payoutComplete() {
        appJSInterface?.payoutComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        appJSInterface?.closeAd()
    }

    @JavascriptInterface
    override fun setClosable(closable: Boolean) {
        appJSInterface?.setClosable(closable)
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        appJSInterface?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        appJSInterface?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        appJSInterface?.startOMSession(sessionData)
    }

    @JavascriptInterface
    override fun endOMSession() {
        appJSInterface?.endOMSession()
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        appJSInterface?.setTrampoline(trampoline)
    }

    /**
     * Implemented by the owner of preloaded views: it is told when the page-ready timer fires and
     * asked to drop the view whenever it aborts.
     */
    interface PreloadListener {
        fun onPageLoadTimeout(placementName: String)
        fun destroyPreloadedWebView(mraidPreloadedWebView: MraidPreloadView)
    }

    private companion object {
        /** How long a bridge call waits before it tries the app interface again. */
        const val RETRY_DELAY_MILLIS = 100L
    }
}
