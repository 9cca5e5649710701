/*
 * Measures page load time and time on page, each split into foreground and background seconds
 * using four timers, and sends them as JSON to the event controller. setPaused moves time between
 * the foreground and background timer of each phase whose flag is set; these flags are only
 * cleared here, never set. stop ends the loading phase and records the reason, and report builds
 * and sends the payload.
 */
package app.webview.tracking

import app.timing.Timer
import app.tracking.EventController
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

class PageTimeTracker(
    private val urlToTrack: String,
    internal val loadingRecorder: Timer,
    internal val loadingInBackgroundRecorder: Timer,
    internal val onPageRecorder: Timer,
    internal val onPageBackgroundRecorder: Timer,
    private val eventController: EventController
) : Tracker {
    /**
     * Starts with reason "loaded"; stop overwrites it with the given reason.
     */
    private var payload: MutableMap<String, Any> = mutableMapOf<String, Any>(reasonKey to reasonValue)
    internal var loadingTracked: Boolean = false
    internal var onPageTracked: Boolean = false

    private companion object {
        const val reasonKey: String = "reason"
        const val reasonValue: String = "loaded"
        const val foregroundKey: String = "foreground"
        const val backgroundKey: String = "background"
        const val pageLoadTimeKey: String = "page_load_time"
        const val timeOnPageKey: String = "time_on_page"
    }

    /**
     * Paused moves counting to the background timer; resuming moves it back to the foreground
     * timer.
     */
    override fun setPaused(paused: Boolean) {
        if (loadingTracked) {
            switchRecorders(paused, loadingRecorder, loadingInBackgroundRecorder)
        }
        if (onPageTracked) {
            switchRecorders(paused, onPageRecorder, onPageBackgroundRecorder)
        }
    }

    // Stops one of the two recorders and starts the other.
    internal fun switchRecorders(paused: Boolean, foregroundRecorder: Timer, backgroundRecorder: Timer) {
        if (paused) {
            foregroundRecorder.stop()
            backgroundRecorder.start()
        } else {
            foregroundRecorder.start()
            backgroundRecorder.stop()
        }
    }

    override fun stop(reason: Tracker.Reason) {
        if (loadingTracked) {
            loadingTracked = false
            // buildPayload refreshes the times and returns the shared map, so this reason write
            // persists into the later report.
            buildPayload()[reasonKey] = reason.value
            loadingInBackgroundRecorder.stop()
            loadingRecorder.stop()
        }
    }

    override fun report() {
        DraraTixLog.d(JSONObject(buildPayload()).toString())
        eventController.sendWebTrafficTimeSpent(urlToTrack, JSONObject(buildPayload()))
    }

    private fun buildPayload(): MutableMap<String, Any> {
        // Timer values are divided by 1000.0 to give seconds, so 2500 ms becomes 2.5.
        payload[pageLoadTimeKey] = mapOf(foregroundKey to loadingRecorder.getElapsedTime() / 1000.0,
                backgroundKey to loadingInBackgroundRecorder.getElapsedTime() / 1000.0)

        payload[timeOnPageKey] = mapOf(foregroundKey to onPageRecorder.getElapsedTime() / 1000.0,
                backgroundKey to onPageBackgroundRecorder.getElapsedTime() / 1000.0)
        return payload
    }

}
