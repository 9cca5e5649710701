/*
 * Connects a JavaScript presentation controller running in the SDK's web engine with native
 * Android screens and placement listeners. Native calls such as start, show, dismiss, reward and
 * required-info results become JavaScript statements, each evaluated in a coroutine on this
 * class's scope. The page calls back through the methods registered under a JavaScript interface
 * name. Those callbacks either notify the named placement's listener, or build a presenter, store
 * it in PresentationHolder and start an activity. startPresentation has to run before the other
 * scripts, because they call methods on the object it creates.
 */
package app.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import app.cache.store.ClientErrorType
import app.cache.store.ImageResult
import app.controller.CoreWebView
import app.controller.JsEngine
import app.controller.SdkComponentProvider
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.offer.model.ViewingConfig
import app.parameters.DeviceParameterCollector
import app.placement.PlacementImpl
import app.power.PowerSaveModeListener
import app.tracking2.TrackingEvent
import app.util.AdWebViewClient
import app.util.PresentationHolder
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

@ExperimentalCoroutinesApi
@SuppressLint("AddJavascriptInterface")
internal class PresentationController(
        private val applicationModule: SdkComponentProvider,
        private val userId: String,
        private val clientErrorController: ClientErrorControllerIf,
        private val context: Context,
        private val jsEngine: JsEngine,
        private val presentationDelegator: PresentationDelegator,
        private val platformData: DeviceParameterCollector,
        powerSaveModeListener: PowerSaveModeListener,
        assert: ThreadAssert,
        scope: CoroutineScope
) : PresentationBridge, PresentationBridge.WebAdCallbacks, ActivityResultListener, CoroutineScope {
    /**
     * Adding a CoroutineName keeps the Job of the scope that was passed in, so cancelling that
     * scope also cancels every coroutine launched here. coroutineContext points at this named
     * scope, so each launch in the class uses it.
     */
    private val scope: CoroutineScope = scope + CoroutineName("DefaultPresentationController")
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        (jsEngine as CoreWebView).addJavascriptInterface(this, "HYPRPresentationListener")
    }


    /**
     * Stays null until the first offer parses successfully. Each later successful showOffer
     * replaces it. While it is null, the trampoline callbacks' safe calls send nothing.
     */
    var channel: Channel<TrackingEvent>? = null
    override fun startPresentation() {
        launch {
            // The JSONObject is turned into text by string concatenation, so the user id arrives
            // escaped inside a literal, for example {"userId":"abc"}.
            jsEngine.evaluate(
                    "const HYPRPresentationController = new PresentationController(" +
                            JSONObject().put("userId", userId) +
                            ");"
            )
        }
    }

    override fun showPresentation(placement: PlacementImpl) {
        launch {
            // quote adds the double quotes and escapes the name, so a placement named main
            // produces showAd("main").
            jsEngine.evaluate("HYPRPresentationController.showAd(${JSONObject.quote(placement.name)});")
        }
    }

    override fun notifyAdDismissed(completed: Boolean) {
        // The reset runs synchronously, before the script is even queued, so stored presentations
        // are cleared before the page hears of the dismissal.
        PresentationHolder.reset()
        launch {
            jsEngine.evaluate(
                    "HYPRPresentationController.adDismissed($completed);"
            )
        }
    }

    override fun notifyAdRewarded() {
        launch {
            jsEngine.evaluate(
                "HYPRPresentationController.adRewarded();"
            )
        }
    }

    override fun notifyRequiredInfoCancelled() {
        launch {
            jsEngine.evaluate(
                    "HYPRPresentationController.requiredInfoPresentationCancelled();"
            )
        }
    }

    /**
     * The parameter text is inserted into the script unchanged. It must already be a valid
     * JavaScript argument, such as JSON object text.
     */
    override fun completeRequiredInfo(requiredInfoParams: String) {
        launch {
            jsEngine.evaluate(
                    "HYPRPresentationController.requiredInfoPresentationCompletedWithParams(" +
                            requiredInfoParams + ");"
            )
        }
    }

    @JavascriptInterface
    override fun adStarted(placementName: String) {
        launch {
            // The looked-up placement must be a PlacementImpl, or these casts throw.
            val placement =
                    presentationDelegator.getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdStarted(placement)
        }
    }

    @JavascriptInterface
    override fun adFinished(placementName: String) {
        launch {
            val placement =
                    presentationDelegator.getPlacement(placementName) as PlacementImpl
            // A finished ad is reported to the listener as closed with true. adCanceled reports
            // false and also resets the holder.
            placement.listener?.onAdClosed(placement, true)
        }
    }

    @JavascriptInterface
    override fun adCanceled(placementName: String) {
        launch {
            val placement =
                    presentationDelegator.getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdClosed(placement, false)
            PresentationHolder.reset()
        }
    }

    @JavascriptInterface
    override fun adDisplayError(placementName: String, errorMsg: String) {
        launch {
            // The same prefixed message is both logged at debug level and sent as the client
            // error. The listener is told DISPLAY_ERROR between the two steps.
            val errorMessage = "adDisplayError with error: $errorMsg"
            DraraTixLog.d(errorMessage)
            val placement =
                    presentationDelegator.getPlacement(placementName) as PlacementImpl
            placement.listener?.onAdDisplayError(placement, DraraTixErrors.DISPLAY_ERROR)
            clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorAdDisplay,
                    errorMessage,
                    2
            )
        }
    }

    @JavascriptInterface
    override fun adRewarded(placementName: String, rewardText: String, rewardQuantity: String) {
        launch {
            val placement =
                    presentationDelegator.getPlacement(placementName) as PlacementImpl
            (placement.listener as? RewardedPlacementListener)?.onAdRewarded(
                    placement, rewardText, rewardQuantity.toInt()
            )
        }
    }

    @JavascriptInterface
    override fun showRequiredInfo(requiredInfoString: String, uiComponentsString: String) {
        launch {
            val intent = Intent(
                    context,
                    DraraTixRequiredInformationActivity::class.java
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Parsing returns an ImageResult. Success carries the parsed list in value, and
            // Failure carries a message.
            val requiredInfoParsedResults = RequiredInfo.parseRequiredInfoList(requiredInfoString)
            when (requiredInfoParsedResults) {
                is ImageResult.Success -> {
                    // The controller is stored in the holder before startActivity, so it is
                    // already in place when the activity starts.
                    PresentationHolder.requiredInfoPresentation =
                        applicationModule.createRequiredInfoController(
                                this@PresentationController,
                                applicationModule.imageCache,
                                platformData,
                                applicationModule.preloadedAdsCollector,
                                UiComponents.parse(uiComponentsString),
                                requiredInfoParsedResults.value
                        )
                    // FLAG_ACTIVITY_NEW_TASK, set on the intent above, lets this start work from a
                    // context that is not an activity.
                    context.startActivity(intent)
                }
                is ImageResult.Failure -> {
                    DraraTixLog.e(
                        "Cancelling ad because Required Information is Invalid. " +
                                requiredInfoParsedResults.message
                    )
                    // This tells the page the required-info step was cancelled, through a second
                    // launched coroutine.
                    notifyRequiredInfoCancelled()
                }
            }
        }
    }

    @JavascriptInterface
    override fun showVastOffer(adJSONString: String, timeout: Long, params: String, omCustomData: String) {
        launch {
            // Only the VAST path passes the OM custom data on as omSdkData. The other offer kinds
            // leave it at its null default.
            showOffer(adJSONString, timeout, params, omCustomData)
        }
    }

    @JavascriptInterface
    override fun showMraidOffer(
            adJSONString: String,
            uiComponentsString: String,
            placementName: String,
            timeout: Long,
            params: String
    ) {
        launch {
            showOffer(adJSONString, timeout, params)
        }
    }

    @JavascriptInterface
    override fun showWebtrafficOffer(
            adJSONString: String,
            uiComponentsString: String,
            timeout: Long,
            params: String
    ) {
        launch {
            showOffer(adJSONString, timeout, params)
        }
    }

    @JavascriptInterface
    override fun showWebOffer(
            adJSONString: String,
            uiComponentsString: String,
            timeout: Long,
            params: String
    ) {
        launch {
            showOffer(adJSONString, timeout, params)
        }
    }

    @JavascriptInterface
    override fun showNoAd(uiComponentsString: String) {
        launch {
            val intent = Intent(
                    context,
                    DraraTixNoOffersActivity::class.java
            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // As with required info, the payload is stored in the holder first and the activity is
            // started after it.
            PresentationHolder.noOffersPresentation =
                    applicationModule.createNoOffersPayload(
                            this@PresentationController,
                            UiComponents.parse(uiComponentsString)
                    )
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    override fun onTrampolineError(error: String) {
        launch {
            // The event goes into whichever channel the latest offer created. Because that channel
            // is BUFFERED, send suspends only when the buffer is full.
            channel?.send(TrackingEvent.TrampolineError(error))
        }
    }

    @JavascriptInterface
    override fun onTrampolineReceived(
        trampoline: String,
        completionUrl: String,
        sdkConfig: String,
        impressions: String
    ) {
        launch {
            channel?.send(
                    TrackingEvent.TrampolineReceived(
                            ViewingConfig.parse(trampoline),
                            completionUrl,
                            sdkConfig,
                            impressions
                    )
            )
        }
    }

    /**
     * This runs inside the coroutine launched by the show callback that called it. It parses the
     * ad JSON, passing the client error controller so parse problems can be reported. It then
     * either sets up a viewer session or falls back to a dismissal.
     */
    private fun showOffer(
        adData: String,
        timeout: Long,
        params: String,
        omSdkData: String? = null
    ) {
        val parsedOfferResults = Offer.parse(adData, true, clientErrorController)
        when (parsedOfferResults) {
            is ImageResult.Success -> {
                val intent = Intent(
                        context,
                        DraraTixOfferViewerActivity::class.java
                ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // The channel is created before the session starts, and buffers the events until
                // the session reads them.
                channel = Channel(Channel.BUFFERED)
                // The presenter receives this controller as its callbacks, the new channel, and an
                // offer request. That request is built from the engine, the distributor id, the
                // user id and the parsed offer's type.
                PresentationHolder.adSession = applicationModule.createAdPresenter(
                        applicationModule, parsedOfferResults.value, this, omSdkData, timeout, params,
                        channel!!,
                        AdWebViewClient.WebUtils.createOfferRequest(
                                jsEngine,
                                applicationModule.distributorId,
                                userId,
                                parsedOfferResults.value.type
                        )
                )
                // The session is stored in the holder before this start, so the viewer activity
                // can pick it up there.
                context.startActivity(intent)
            }
            is ImageResult.Failure -> {
                // When parsing fails, the ad state is reset and the page is told the ad was
                // dismissed as not completed.
                notifyAdDismissed(false)
            }
        }
    }
}
