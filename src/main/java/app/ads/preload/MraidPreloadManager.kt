/*
 * Tracks the preloaded MRAID web views and decides whether an incoming ad needs a new one.
 * preloadMraidAd keeps the current view when its reward token matches the ad's, and then only
 * restarts that view's timers. Otherwise it destroys the old view, then creates and registers a
 * new one. As the views' PreloadListener, it turns page-load timeouts into client errors and
 * removes views from the set when they ask to be destroyed.
 */
package app.ads.preload

import android.content.Context
import app.cache.store.ClientErrorType
import app.cache.store.MraidBridge
import app.offer.model.MraidAdContent
import app.power.PowerSaveModeListener
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog

internal class MraidPreloadManager(
    val applicationContext: Context,
    val mraidWebViews: MutableSet<MraidPreloadView> = LinkedHashSet(),
    val queryParams: ParameterCollectorIf,
    val clientErrorController: ClientErrorControllerIf,
    private val powerSaveModeListener: PowerSaveModeListener,
    private val assert: ThreadAssert
) : MraidPreloadView.PreloadListener {

    override fun onPageLoadTimeout(placementName: String) {
        clientErrorController.sendClientError(
            ClientErrorType.HYPRErrorTypeUnspecified,
            "Page load timeout. pageReady was not called for placement name - $placementName.",
            3
        )
    }

    override fun destroyPreloadedWebView(mraidPreloadedWebView: MraidPreloadView) {
        DraraTixLog.d("removing preloaded MRAID ad from set for " + mraidPreloadedWebView.placementName)
        // Only the page-ready timer is cancelled here, before the view leaves the set.
        mraidPreloadedWebView.mraidPreloadHandler.cancelPageReadyTimer()
        mraidWebViews.remove(mraidPreloadedWebView)
    }

    fun loadAd(
        ad: MraidAdContent,
        placementName: String,
        catalogFrameParams: String,
        mraidPreloadedWebView: MraidPreloadView?
    ) {
        // A null view makes this a no-op.
        mraidPreloadedWebView?.preloadOffer(ad, catalogFrameParams)
    }

    fun findPreloadedWebView(placementId: Long): MraidPreloadView? {
        // Returns the first match in iteration order, which for the default LinkedHashSet is
        // insertion order, or null when no view has this placement id.
        return mraidWebViews.find { it.placementId == placementId }
    }

    fun preloadMraidAd(
        ad: MraidAdContent,
        placementName: String,
        placementId: Long,
        currentlyPreloadedWebView: MraidPreloadView?
    ): MraidPreloadView? {
        val rewardToken = ad.rewardToken
        // A null reward token never matches, so an ad without one always gets a new view.
        if (null != currentlyPreloadedWebView && rewardToken != null && rewardToken == currentlyPreloadedWebView.rewardToken) {
            DraraTixLog.d("Mraid ad is already preloaded or is being preloaded")
            // Timeouts arrive in seconds and the handler takes milliseconds. Example: a
            // webviewTimeout of 30 gives a 30000 ms hold.
            currentlyPreloadedWebView.mraidPreloadHandler.startHoldTimer(ad.webviewTimeout * 1000)
            // The page-ready timer is restarted only while the page has not yet signalled ready.
            if (!currentlyPreloadedWebView.pageReadyCalled) {
                currentlyPreloadedWebView.mraidPreloadHandler.startPageReadyTimer(ad.preloadedReadyTimeout * 1000)
            }
            // Null tells the caller to keep using the view it already has.
            return null
        }
        currentlyPreloadedWebView?.let {
            destroyPreloadedWebView(currentlyPreloadedWebView)
        }
        val timerHandler = MraidPreloadHandler(assert)
        return MraidPreloadView(
            applicationContext,
            placementName,
            timerHandler,
            this,
            MraidBridge(),
            queryParams,
            placementId,
            powerSaveModeListener
        ).also {
            mraidWebViews.add(it)
        }
    }
}
