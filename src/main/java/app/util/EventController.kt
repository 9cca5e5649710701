/*
 * Not the same interface as app.tracking.EventController; expiry is reported to a
 * PageReadyTimeoutListener.
 */
package app.util

/**
 * The page-ready timer. Implemented by [PageReadyTimer].
 */
interface EventController {
    fun startTimer(timeout: Long, pageReadyTimeoutListener: PageReadyTimeoutListener)

    fun cancelTimers()
}
