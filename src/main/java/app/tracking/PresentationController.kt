package app.tracking

import app.controller.JsEngine
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Controls the progression of an ad
 *
 * @property jsEngine The underlying JavascriptEngine to send calls to
 * @property distributorID The DistributorId String
 * @property userID The User ID
 * @property offerType The Offer Type string
 * @property JS_NAME JS-side name of this API
 */
internal class PresentationController(
    private val jsEngine: JsEngine,
    private val distributorID: String,
    private val userID: String,
    private val offerType: String,
    val JS_NAME: String = "HYPRPresentationController"
) : OfferRequest {

    private var viewingId: String? = null
    private var adClosed = false

    override suspend fun startAdProgressTracking(viewingId: String) {
        DraraTixLog.d("startAdProgressTracking - $offerType - $viewingId")
        // Stored before evaluating so progress updates from now on are forwarded with this id.
        this.viewingId = viewingId

        // build the tracking info object passed to startAdProgressTracking
        val trackingInfo = """
      { 'viewingID': '$viewingId',
        'distributorID': '$distributorID',
        'userID': '$userID', 
        'offerType':'$offerType' } 
      """.trimIndent()

        jsEngine.evaluate("$JS_NAME.startAdProgressTracking($trackingInfo)")
    }

    /**
     * Updates the current state of ad progress.
     * Ignored once the ad was closed or before tracking was started.
     */
    override suspend fun updateAdProgressState(progressState: AdProgressState) {
        // The closed check comes first, so updates after a close are ignored even when a viewingId
        // is set.
        if (adClosed) {
            DraraTixLog.d(
                "Ad progress state change (" +
                        "$progressState) received after ad finished. Ignoring."
            )
            return
        }
        if (viewingId == null) {
            DraraTixLog.d("Ignore updateAdProgressState - ${progressState.value}")
            return
        }
        DraraTixLog.d("updateAdProgressState - ${progressState.value}")
        val cmd = "$JS_NAME.updateAdProgressState(\'${progressState.value}\'" +
                ", \'$viewingId\')"
        jsEngine.evaluate(cmd)
    }

    override suspend fun updateAdClosedAction(adClosedAction: AdClosedAction) {
        DraraTixLog.d("updateAdClosedAction - ${adClosedAction.value}")
        // Only the first closed action is forwarded; repeats are logged as errors.
        if (adClosed) {
            DraraTixLog.e("Ad closed tracking already sent for viewing id: $viewingId")
            return
        }

        // Marked closed even without a viewingId, so a close before tracking starts sends nothing
        // and blocks later close actions.
        adClosed = true
        viewingId?.also {
            val cmd = "$JS_NAME.updateAdClosedAction(\'${adClosedAction.value}\', \'$it\')"
            jsEngine.evaluate(cmd)
        }
    }
}
