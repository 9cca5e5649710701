/*
 * Creates a PageTimeTracker for a URL with four new PausableTimer instances, so no two trackers
 * share timing state.
 */
package app.webview.tracking

import app.timing.PausableTimer
import app.tracking.EventController

class TrackerFactory(private val eventController: EventController) : TrackerProvider {
    override fun createTracker(urlToTrack: String): Tracker {
        return PageTimeTracker(
            urlToTrack,
            PausableTimer(),
            PausableTimer(),
            PausableTimer(),
            PausableTimer(),
            eventController
        )
    }
}
