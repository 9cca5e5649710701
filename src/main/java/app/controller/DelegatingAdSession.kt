/*
 * Bundles the per-ad collaborators used to present one offer: the offer, result listener,
 * timeouts, tracking channels and UI helpers. Each one has a default, and some defaults are built
 * from the application module. Everything in SdkComponentProvider that isn't overridden here is
 * delegated to applicationModule through Kotlin class delegation. The three factory overrides
 * forward explicitly to that same module.
 */
package app.controller

import android.app.Activity
import android.os.Build
import app.cache.store.ConfirmDialog
import app.cache.store.DialogPresenter
import app.cache.store.ImageCache
import app.cache.store.MraidBridge
import network.NetworkConnectionMonitor
import network.NetworkMonitorApi21
import network.NetworkMonitorApi24
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.parameters.DeviceParameterCollector
import app.parameters.PreloadedAdsCollector
import app.presentation.ActivityResultListener
import app.tracking.OfferRequest
import app.tracking2.TrackingEvent
import app.util.AdWebViewClient
import app.util.EventController
import app.util.ManagedWebView
import app.util.NoOffersPayload
import app.util.PageReadyTimer
import app.util.RequiredInfoController
import app.util.ViewControllerModuleDelegate
import video.controls.ClosableNavWebView
import app.webview.tracking.CompositeTracker
import app.webview.tracking.TrackerFactory
import app.webview.tracking.TrackerListener
import app.webview.tracking.TrackerProvider
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Default arguments are evaluated in declaration order, and several of them read
 * applicationModule, so applicationModule must stay the first parameter.
 */
@ExperimentalCoroutinesApi
internal class DelegatingAdSession(
    private val applicationModule: SdkComponentProvider,
    override val offer: Offer,
    override val activityResultListener: ActivityResultListener,
    override val omCustomData: String?,
    override val timeoutMillis: Long,
    override val catalogFrameParams: String,
    override val pageTimeRecorder: TrackerProvider = TrackerFactory(
        applicationModule.eventController
    ),
    override val trampolineChannel: ReceiveChannel<TrackingEvent>,
    override val adProgressTracking: OfferRequest,
    override val webViewClient: AdWebViewClient = AdWebViewClient(),
    override val mraidBridge: MraidBridge = MraidBridge(),
    override val pageReadyTimer: EventController = PageReadyTimer(applicationModule.coroutineScope),
    override val internetConnectionDialog: DialogPresenter = ConfirmDialog(),
    override val networkConnectionMonitor: NetworkConnectionMonitor =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            /**
             * This branch is used below API 24. For example, a device on API 23 gets
             * NetworkMonitorApi21.
             */
            NetworkMonitorApi21(applicationModule.context)
        } else {
            // This branch is used on API 24 (N) and above.
            NetworkMonitorApi24(applicationModule.context)
        },
    override val trackingDelegate: TrackerListener = CompositeTracker(),
    createDraraTixWebViewWithClosableNavBar: (Activity, DraraTixBaseViewController, ManagedWebView, AdWebViewClient) -> ClosableNavWebView =
        { activity, baseViewController, webView, client ->
            ClosableNavWebView(activity, baseViewController, webView, client)
        },
) : ExtendedComponentProvider, SdkComponentProvider by applicationModule {

    // The applicationModule parameter shadows the property of the same name inside this method.
    override fun createAdPresenter(
        applicationModule: SdkComponentProvider,
        offer: Offer,
        activityResultListener: ActivityResultListener,
        omCustomData: String?,
        timeoutMillis: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<TrackingEvent>,
        adProgressTracking: OfferRequest,
    ): ViewControllerModuleDelegate {
        // The qualified this is required here. Without it, the name would resolve to the
        // parameter, and the call would go to whichever module the caller passed instead of the
        // wrapped one.
        return this@DelegatingAdSession.applicationModule.createAdPresenter(
            applicationModule,
            offer,
            activityResultListener,
            omCustomData,
            timeoutMillis,
            catalogFrameParams,
            trampolineChannel,
            adProgressTracking
        )
    }

    override fun createNoOffersPayload(
        activityResultListener: ActivityResultListener,
        uiComponents: UiComponents,
    ): NoOffersPayload {
        // No parameter shadows the property here, so applicationModule is the wrapped module.
        return applicationModule.createNoOffersPayload(activityResultListener, uiComponents)
    }

    override fun createRequiredInfoController(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCache,
        platformData: DeviceParameterCollector,
        preloadedVastData: PreloadedAdsCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): RequiredInfoController {
        // Passes all six arguments through unchanged and in the same order.
        return applicationModule.createRequiredInfoController(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation
        )
    }
}
