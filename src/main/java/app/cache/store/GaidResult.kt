/*
 * Success holds a nullable id and the opt-out flag; failure holds nothing.
 */
package app.cache.store

/**
 * The advertising id and opt-out flag, or a failure to read them.
 */
sealed class GaidResult {
    class GaidSuccess(val gaid: String?, val adIdOptedOut: Boolean) : GaidResult()

    object GaidFailure : GaidResult()
}
