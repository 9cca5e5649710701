package app.timing

import android.os.SystemClock

/**
 * Timer implementation that can be stopped and started again
 * while accurately keeping track of the elapsed time.
 */
internal class PausableTimer(
    val elapsedRealTime: () -> Long = { SystemClock.elapsedRealtime() }
) : Timer {
    // Total running time from earlier start/stop spans. Time since the last start is added only
    // while running.
    private var accumulatedTime = 0L
    private var running = false
    private var startTime = 0L

    /**
     * Returns the elapsed time which the timer is running.
     * If the timer is paused, the elapsed time doesn't increase.
     *
     * @return time in milliseconds
     */
    override fun getElapsedTime(): Long =
        if (running) {
            accumulatedTime + elapsedRealTime() - startTime
        } else {
            accumulatedTime
        }

    override fun start() {
        if (!running) {
            running = true
            startTime = elapsedRealTime()
        }
    }

    override fun stop() {
        if (running) {
            // Cleared before getElapsedTime() so it returns only accumulatedTime, and the current
            // span is added once, not twice.
            running = false
            accumulatedTime = getElapsedTime() + (elapsedRealTime() - startTime)
        }
    }
}
