/*
 * A restartable interval measure whose elapsed time is read as a Long.
 */
package app.timing

/**
 * A timer that can be stopped and started again.
 */
interface Timer {
    fun getElapsedTime(): Long

    fun start()

    fun stop()
}
