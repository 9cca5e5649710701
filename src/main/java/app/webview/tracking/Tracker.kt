/*
 * Reason.value is the string form of a stop cause: loaded or timed_out.
 */
package app.webview.tracking

interface Tracker {
    fun setPaused(paused: Boolean)

    fun stop(reason: Reason)

    fun report()

    enum class Reason(val value: String) {
        LOADED("loaded"),
        TIMED_OUT("timed_out")
    }
}
