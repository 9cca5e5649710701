package app.controller

import android.content.Context
import app.ads.noop.OmSessionHolder
import app.ads.preload.CacheApi
import app.ads.preload.MraidPreloadManager
import app.ads.preload.PreloadBridge
import app.cache.store.ImageCache
import app.cache.store.NetworkClient
import app.consent.ConsentProvider
import app.init.Initializer
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.parameters.DeviceParameterCollector
import app.parameters.PreloadedAdsCollector
import app.placement.PlacementRegistry
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationBridge
import app.storage.SharedDataHandler
import app.tracking.EventController
import app.tracking.OfferRequest
import app.tracking2.TrackingEvent
import app.util.NoOffersPayload
import app.util.RequiredInfoController
import app.util.ViewControllerModuleDelegate
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.NetworkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Shared components. Every getter is non-null except getAdSession.
 */
@ExperimentalCoroutinesApi
internal interface SdkComponentProvider {
    val context: Context

    val sessionId: String

    val appId: String

    val coroutineScope: CoroutineScope

    val networkController: NetworkController

    val sessionCache: DeviceParameterCollector

    val stateHolder: JsEngine

    val clientErrorController: ClientErrorControllerIf

    val eventPublisher: PowerSaveModeListener

    val playerConfig: CacheApi

    val renderCache: PreloadedAdsCollector

    val storage: Initializer

    val requestQueue: MraidPreloadManager

    val privacyStore: SharedDataHandler

    val consentStatus: ConsentStatus

    val commandRouter: ConsentProvider

    val presenter: CoreJsSource

    val webTrafficHelper: EventController

    val placementStore: PlacementRegistry

    val preferences: ImageCache

    val environment: PreloadBridge

    val metadata: PresentationBridge

    /**
     * May be null; setAdSession accepts null as well.
     */
    var adSession: OmSessionHolder?

    val adSessionFactory: NetworkClient

    val threadAssert: ThreadAssert

    /**
     * Gets the provider explicitly, alongside the per-ad values. receiveChannel only supplies
     * events, and a channel of any TrackingEvent subtype fits.
     */
    fun createAdPresenter(componentProvider: SdkComponentProvider, offer: Offer, adUnit: ActivityResultListener, sessionToken: String?, timeoutMillis: Long, requestId: String, receiveChannel: ReceiveChannel<TrackingEvent>, baseBridge: OfferRequest): ViewControllerModuleDelegate

    /**
     * Builds a new presenter for the given ad unit and UI settings.
     */
    fun createCloseableWebViewPresenter(adUnit: ActivityResultListener, uiComponents: UiComponents): NoOffersPayload

    /**
     * requiredInfos takes a list of any RequiredInfo subtype. The caches and collectors are passed
     * in rather than taken from this provider's getters.
     */
    fun createRequiredInfoController(adUnit: ActivityResultListener, imageCache: ImageCache, sessionCache: DeviceParameterCollector, renderCache: PreloadedAdsCollector, uiComponents: UiComponents, requiredInfos: List<RequiredInfo>): RequiredInfoController
}
