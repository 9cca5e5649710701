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
 * Holds one ad session's own objects. Every other SdkComponentProvider member is delegated to
 * applicationModule.
 */
@ExperimentalCoroutinesApi
internal class DelegatingAdSession(
    private val applicationModule: SdkComponentProvider,
    private val ad: Offer,
    private val activityResultListener: ActivityResultListener,
    private val optionalId: String?,
    private val timeout: Long,
    private val catalogFrameParams: String,
    private val pageTimeRecorder: TrackerProvider = TrackerFactory(
        applicationModule.eventController
    ),
    private val trampolineChannel: ReceiveChannel<TrackingEvent>,
    private val adProgressTracking: OfferRequest,
    private val webviewClient: AdWebViewClient = AdWebViewClient(),
    private val mraidJSInterface: MraidBridge = MraidBridge(),
    private val pageReadyTimer: EventController = PageReadyTimer(applicationModule.coroutineScope),
    private val internetConnectionDialog: DialogPresenter = ConfirmDialog(),
    private val networkConnectionMonitor: NetworkConnectionMonitor =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            /**
             * Picked once, when the object is built, from the running SDK level. Levels below 24
             * (N) get the Api21 monitor.
             */
            NetworkMonitorApi21(applicationModule.context)
        } else {
            NetworkMonitorApi24(applicationModule.context)
        },
    private val videoTrackingDelegate: TrackerListener = CompositeTracker(),
    createDraraTixWebViewWithClosableNavBar: (Activity, DraraTixBaseViewController, ManagedWebView, AdWebViewClient) -> ClosableNavWebView =
        { activity, baseViewController, webView, client ->
            ClosableNavWebView(activity, baseViewController, webView, client)
        },
) : ExtendedComponentProvider, SdkComponentProvider by applicationModule {

    // Ignores this instance's stored ad and settings. The new session is built only from the
    // arguments.
    override fun createAdPresenter(
        applicationModule: SdkComponentProvider,
        ad: Offer,
        activityResultListener: ActivityResultListener,
        optionalId: String?,
        timeout: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<TrackingEvent>,
        adProgressTracking: OfferRequest,
    ): ViewControllerModuleDelegate {
        // The qualifier is required because the parameter of the same name shadows the property.
        // Without it, the call would go to the passed-in module instead of the wrapped one.
        return this@DelegatingAdSession.applicationModule.createAdPresenter(
            applicationModule,
            ad,
            activityResultListener,
            optionalId,
            timeout,
            catalogFrameParams,
            trampolineChannel,
            adProgressTracking
        )
    }

    // These getters return the constructor values unchanged, under interface names that differ
    // from the parameters. For example, requestId returns catalogFrameParams, and creativeStore
    // returns the network monitor.
    override val adMarkup: Offer
        get() = this.ad
    override val adUnit: ActivityResultListener
        get() = this.activityResultListener

    override val sessionToken: String?
        get() = this.optionalId

    override val timeoutMillis: Long
        get() = this.timeout
    override val requestId: String
        get() = this.catalogFrameParams

    override val progressTracker: TrackerProvider
        get() = pageTimeRecorder

    override val eventChannel: ReceiveChannel<TrackingEvent>
        get() = this.trampolineChannel

    override val baseBridge: OfferRequest
        get() = this.adProgressTracking

    override val loadOptions: AdWebViewClient
        get() = this.webviewClient

    override val adDataStore: MraidBridge
        get() = this.mraidJSInterface

    override val closeState: EventController
        get() = this.pageReadyTimer

    override val adParams: DialogPresenter
        get() = this.internetConnectionDialog

    override val creativeStore: NetworkConnectionMonitor
        get() = this.networkConnectionMonitor

    override val viewState: TrackerListener
        get() = this.videoTrackingDelegate

    override fun createCloseableWebViewPresenter(
        activityResultListener: ActivityResultListener,
        uiComponents: UiComponents,
    ): NoOffersPayload {
        // Built by the wrapped module. This session's stored values reach it only through the
        // arguments.
        return applicationModule.createCloseableWebViewPresenter(activityResultListener, uiComponents)
    }

    override fun createRequiredInfoController(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCache,
        platformData: DeviceParameterCollector,
        preloadedVastData: PreloadedAdsCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): RequiredInfoController {
        // Forwarded unchanged to the wrapped module. requiredInformation is passed as given,
        // including when empty.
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
