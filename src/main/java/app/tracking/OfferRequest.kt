/*
 * All three calls suspend. The progress and close updates carry enums whose value strings the core
 * receives, and tracking starts per viewing id.
 */
package app.tracking

import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState

/**
 * Reports the progress of a shown ad to the JavaScript core.
 */
interface OfferRequest {
    suspend fun startAdProgressTracking(viewingId: String)

    suspend fun updateAdProgressState(progressState: AdProgressState)

    suspend fun updateAdClosedAction(adClosedAction: AdClosedAction)
}
