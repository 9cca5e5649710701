/*
 * Sends VAST tracking pings. Each MetricsSource callback looks up the URL list taken from the
 * VastAd at construction and passes it to sendUrls. sendUrls issues one GET request per valid URL
 * on the IO dispatcher. All requests share one SupervisorJob, so a failed request does not cancel
 * the others, and failed responses are only logged.
 */
package app.tracking2

import android.webkit.URLUtil
import app.vast.model.VastAd
import app.webview.tracking.MetricsSource
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class VastTracker(
    hyprVastAd: VastAd,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert
) : MetricsSource, CoroutineScope {

    /**
     * A SupervisorJob parent keeps one failing request coroutine from cancelling its siblings or
     * the scope.
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Recomputed on each access, but always combines the same job with Dispatchers.IO, so network
     * calls run off the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    private val progressUrls = hyprVastAd.progressTrackingUrls
    private val impressionUrls = hyprVastAd.impressionUrls
    private val eventUrls = hyprVastAd.eventTrackingUrls
    /**
     * Error URLs are read from the event map under the key "error"; if that key is absent, orEmpty
     * gives an empty list and trackError sends nothing.
     */
    private val errorUrls = hyprVastAd.eventTrackingUrls["error"].orEmpty()
    private val clickUrls = hyprVastAd.clickTrackingUrls
    private val viewabilityUrls = hyprVastAd.getViewableImpressionsByType()

    override fun trackProgress(progress: Long) {
        // Only an exact key match fires. If the map holds a list under 5000, then progress 5000
        // sends it and progress 5001 sends nothing.
        progressUrls[progress]?.apply { sendUrls(this) }
    }

    override fun trackImpression() {
        sendUrls(impressionUrls)
    }

    override fun trackCreativeView() {
        eventUrls["creativeView"]?.apply { sendUrls(this) }
    }

    override fun trackStart() {
        eventUrls["start"]?.apply { sendUrls(this) }
    }

    override fun trackFirstQuartile() {
        eventUrls["firstQuartile"]?.apply { sendUrls(this) }
    }

    override fun trackMidpoint() {
        eventUrls["midpoint"]?.apply { sendUrls(this) }
    }

    override fun trackThirdQuartile() {
        eventUrls["thirdQuartile"]?.apply { sendUrls(this) }
    }

    override fun trackComplete() {
        eventUrls["complete"]?.apply { sendUrls(this) }
    }

    override fun trackError() {
        sendUrls(errorUrls)
    }

    override fun trackClick() {
        sendUrls(clickUrls)
    }

    override fun trackMute() {
        // VAST tracking for mute event is not supported at this time
    }

    override fun trackUnmute() {
        // VAST tracking for unmute event is not supported at this time
    }

    /**
     * A close sends both the "close" and the "closeLinear" lists, each only if present.
     */
    override fun trackClose() {
        eventUrls["close"]?.apply { sendUrls(this) }
        eventUrls["closeLinear"]?.apply { sendUrls(this) }
    }

    override fun trackSkip() {
        eventUrls["skip"]?.apply { sendUrls(this) }
    }

    override fun trackViewable() {
        viewabilityUrls["Viewable"]?.apply { sendUrls(this) }
    }

    override fun trackNotViewable() {
        viewabilityUrls["NotViewable"]?.apply { sendUrls(this) }
    }

    /**
     * Must be called on the main thread. URLs that URLUtil rejects are skipped silently, and each
     * remaining URL gets its own coroutine, so requests run concurrently and in no guaranteed
     * order.
     */
    fun sendUrls(urls: List<String>) {
        threadAssert.runningOnMainThread()

        for (url in urls) {
            if (!URLUtil.isValidUrl(url)) {
                continue
            }
            DraraTixLog.d("Sending tracking to $url")
            launch {
                val response = networkController.getRequest(url)
                if (!response.isResponseCodeSuccessful()) {
                    DraraTixLog.e("Error sending vast tracking for url $url")
                }
            }
        }
    }
}
