/*
 * Verifies that PageTimeTracker splits elapsed time into foreground and background for the
 * page-load and on-page phases, and reports both in seconds. All four PausableTimers read the same
 * `now` field, so the test moves time by hand. The fake EventController keeps only time-spent
 * reports. The sequence is: start the loading recorders, pause and resume, stop with a reason,
 * switch to the on-page recorders, advance the time, then report once.
 */
package app.webview.tracking

import app.timing.PausableTimer
import app.tracking.EventController
import app.tracking.RequestResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageTimeTrackerTest {
    private var now = 0L
    private val sent = mutableListOf<Pair<String, JSONObject>>()
    private val events = object : EventController {
        override fun sendWebTrafficTimeSpent(url: String, timeSpentObject: JSONObject) {
            sent += url to timeSpentObject
        }
        override fun sendWebTrafficVisit(url: String, viewingId: String) {}
        override fun sendPixelTrackingEvents(imageTagsToFire: String) {}
        override suspend fun postOfferCompletion(uid: String, rewardToken: String, token: String, viewingId: String) =
            RequestResult.Success
        override fun sendDurationUpdate(token: String, viewingId: String, secondsViewed: String) {}
    }

    @Test
    fun pausedTimeCountsAsBackgroundAndIsReportedInSeconds() {
        val tracker = PageTimeTracker("https://example.com/a", PausableTimer { now }, PausableTimer { now },
            PausableTimer { now }, PausableTimer { now }, events)
        tracker.loadingTracked = true
        tracker.switchRecorders(false, tracker.loadingRecorder, tracker.loadingInBackgroundRecorder)
        // Trace: 1500 ms pass in the foreground while loading, then 500 ms pass paused, which
        // count as background, giving 1.5 and 0.5 seconds. After the switch, 2000 ms on the page
        // give 2.0 foreground and 0.0 background.
        now += 1500
        tracker.setPaused(true)
        now += 500
        tracker.setPaused(false)
        // The TIMED_OUT reason shows up in the payload as "timed_out".
        tracker.stop(Tracker.Reason.TIMED_OUT)
        tracker.onPageTracked = true
        tracker.switchRecorders(false, tracker.onPageRecorder, tracker.onPageBackgroundRecorder)
        now += 2000
        tracker.report()

        // single() also asserts that report() sent exactly one event.
        val (url, payload) = sent.single()
        assertEquals("https://example.com/a", url)
        assertEquals("timed_out", payload.getString("reason"))
        assertEquals(1.5, payload.getJSONObject("page_load_time").getDouble("foreground"), 0.0)
        assertEquals(0.5, payload.getJSONObject("page_load_time").getDouble("background"), 0.0)
        assertEquals(2.0, payload.getJSONObject("time_on_page").getDouble("foreground"), 0.0)
        assertEquals(0.0, payload.getJSONObject("time_on_page").getDouble("background"), 0.0)
    }
}
