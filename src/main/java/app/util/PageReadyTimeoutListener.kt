/*
 * Receives onTimeout from the timer that util.EventController.startTimer started.
 */
package app.util

interface PageReadyTimeoutListener {
    fun onTimeout()
}
