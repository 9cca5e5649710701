/*
 * Creates a Tracker for the URL it is given.
 */
package app.webview.tracking

interface TrackerProvider {
    fun createTracker(urlToTrack: String): Tracker
}
