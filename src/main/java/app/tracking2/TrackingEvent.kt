/*
 * Either TrampolineError with a message, or TrampolineReceived with the viewing config plus the
 * completion URL, the SDK config and the impression URLs as strings.
 */
package app.tracking2

import app.offer.model.ViewingConfig

/**
 * What the JavaScript core answers to the catalog frame (trampoline) of a shown ad.
 */
internal sealed class TrackingEvent {
    class TrampolineError(val message: String) : TrackingEvent()

    class TrampolineReceived(
        val viewingConfig: ViewingConfig,
        val completionUrl: String,
        val sdkConfig: String,
        val impressionUrls: String
    ) : TrackingEvent()
}
