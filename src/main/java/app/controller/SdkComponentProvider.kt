/*
 * Declares the shared services of one SDK session and three factories for per-ad objects.
 * ApplicationModule implements it by building each service once and handing the same instances to
 * one another. The read-only members stay fixed for the session, and adSession is the only var.
 */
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
 * Shared components. Every member is non-null except adSession.
 */
@ExperimentalCoroutinesApi
internal interface SdkComponentProvider {
    val context: Context

    val distributorId: String

    val userId: String

    val coroutineScope: CoroutineScope

    /**
     * The one NetworkController that error reporting, caching, events and the network client
     * share.
     */
    val networkController: NetworkController

    /**
     * Also passed to services as queryParams or platformData, not only under this name.
     */
    val parameterCollector: DeviceParameterCollector

    /**
     * In ApplicationModule this is a CoreWebView, which most bridges and controllers take.
     */
    val jsEngine: JsEngine

    /**
     * ApplicationModule also sets this instance on threadAssert and jsEngine after building it.
     */
    val clientErrorController: ClientErrorControllerIf

    val powerSaveModeListener: PowerSaveModeListener

    /**
     * The asset cache around which preloadBridge and preloadedAdsCollector are built.
     */
    val cacheManager: CacheApi

    /**
     * In ApplicationModule this is a wrapper over cacheManager.
     */
    val preloadedAdsCollector: PreloadedAdsCollector

    val initializer: Initializer

    val mraidPreloadManager: MraidPreloadManager

    val sharedDataHandler: SharedDataHandler

    /**
     * The value passed in at construction; consentProvider starts from it.
     */
    val consentStatus: ConsentStatus

    val consentProvider: ConsentProvider

    val coreJsSource: CoreJsSource

    /**
     * This is app.tracking.EventController; pageReadyTimer in ExtendedComponentProvider uses
     * app.util.EventController instead.
     */
    val eventController: EventController

    val placementRegistry: PlacementRegistry

    val imageCache: ImageCache

    /**
     * In ApplicationModule it is built over cacheManager, mraidPreloadManager and imageCache.
     */
    val preloadBridge: PreloadBridge

    val presentationBridge: PresentationBridge

    /**
     * May be null, and may be set to null.
     */
    var adSession: OmSessionHolder?

    val networkClient: NetworkClient

    /**
     * One instance shared by every component that is built with an assert argument.
     */
    val threadAssert: ThreadAssert

    /**
     * Gets the provider explicitly, alongside the per-ad values. receiveChannel only supplies
     * events, and a channel of any TrackingEvent subtype fits.
     */
    fun createAdPresenter(componentProvider: SdkComponentProvider, offer: Offer, activityResultListener: ActivityResultListener, omCustomData: String?, timeoutMillis: Long, catalogFrameParams: String, receiveChannel: ReceiveChannel<TrackingEvent>, adProgressTracking: OfferRequest): ViewControllerModuleDelegate

    /**
     * Builds what the no-offers screen shows, for the given result listener and UI settings.
     */
    fun createNoOffersPayload(activityResultListener: ActivityResultListener, uiComponents: UiComponents): NoOffersPayload

    /**
     * requiredInfos takes a list of any RequiredInfo subtype. The caches and collectors are passed
     * in rather than taken from this provider's getters.
     */
    fun createRequiredInfoController(activityResultListener: ActivityResultListener, imageCache: ImageCache, parameterCollector: DeviceParameterCollector, preloadedAdsCollector: PreloadedAdsCollector, uiComponents: UiComponents, requiredInfos: List<RequiredInfo>): RequiredInfoController
}
