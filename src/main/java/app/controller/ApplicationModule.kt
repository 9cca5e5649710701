/*
 * Builds every shared service of one SDK session and implements SdkComponentProvider with them.
 * Kotlin runs property initializers from top to bottom, so each service can take only those
 * declared above it. threadAssert and jsEngine come first, then clientErrorController, then the
 * caches, preloading, parameters, tracking and controllers that depend on them. The factory
 * methods build per-ad objects from the arguments they receive, not from this module's own fields.
 */
package app.controller

import android.content.Context
import android.os.PowerManager
import android.webkit.WebView
import app.ads.noop.OmSessionHolder
import app.ads.preload.CacheApi
import app.ads.preload.CacheManager
import app.ads.preload.MraidPreloadManager
import app.ads.preload.PreloadBridge
import app.cache.store.DiskImageCache
import app.cache.store.ImageCache
import app.consent.ConsentController
import app.init.InitializationController
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.parameters.DeviceParameterCollector
import app.parameters.MraidPreloadParameterCollector
import app.parameters.PreloadContext
import app.parameters.PreloadedAdsCollector
import app.placement.PlacementControllerImpl
import app.presentation.ActivityResultListener
import app.presentation.PresentationController
import app.presentation.PresentationDelegator
import app.storage.LocalStorageBridge
import app.storage.SharedDataController
import app.tracking.ClientErrorController
import app.tracking.EventReporter
import app.tracking.OfferRequest
import app.tracking.ParameterControllerImpl
import app.tracking2.TrackingEvent
import app.util.AdWebViewClient.WebUtils
import app.util.NoOffersPayload
import app.util.RequiredInfoController
import app.util.ViewControllerModuleDelegate
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Creates and joins the shared parts of one session. Built on the main thread, because of the
 * WebView. Every part that registers a JavaScript interface is created here, before the core page
 * loads.
 */
@ExperimentalCoroutinesApi
internal class ApplicationModule(
    override val context: Context,
    override val distributorId: String,
    override val userId: String,
    override val consentStatus: ConsentStatus,
    presentationDelegator: PresentationDelegator,
    override val coroutineScope: CoroutineScope
) : SdkComponentProvider {
    /**
     * Created first, because the error controller, caches, preloader, shared data, initializer and
     * presentation controller all take this one instance.
     */
    override val threadAssert = DefaultThreadAssert()
    /**
     * The CoreWebView is built before its WebView so that ConsoleLogClient can be given the core
     * itself; without javaScriptEnabled the script would not run.
     */
    override val jsEngine = CoreWebView(context).also { core ->
        core.webview = WebView(context).apply {
            settings.javaScriptEnabled = true
            webChromeClient = ConsoleLogClient(core)
        }
    }
    override val networkController = NetworkController()
    /**
     * Holds the identity and device parameters built from the context and both ids; many services
     * take it as query parameters or platform data.
     */
    override val parameterCollector = DeviceParameterCollector(context, distributorId, userId, assert = threadAssert)
    /**
     * Built before any service that reports errors. It then sets itself on threadAssert and
     * jsEngine, which exist before it and so could not receive it in their constructors.
     */
    override val clientErrorController = ClientErrorController(
        queryParams = parameterCollector,
        jsEngine = jsEngine,
        networkController = networkController,
        assert = threadAssert,
        scope = coroutineScope
    ).also {
        threadAssert.clientErrorController = it
        jsEngine.errorController = it
    }
    /**
     * The cast fails if the system returns no PowerManager.
     */
    override val powerSaveModeListener = DefaultPowerSaveModeListener(
        context, context.getSystemService(Context.POWER_SERVICE) as PowerManager, coroutineScope
    )
    /**
     * Typed as CacheApi, so the rest of the module sees only that interface.
     */
    override val cacheManager: CacheApi = CacheManager(
        clientErrorController, context, networkController, scope = coroutineScope, assert = threadAssert
    )
    override val imageCache: ImageCache = DiskImageCache(context, networkController)
    override val mraidPreloadManager = MraidPreloadManager(
        context,
        queryParams = parameterCollector,
        clientErrorController = clientErrorController,
        powerSaveModeListener = powerSaveModeListener,
        assert = threadAssert
    )
    /**
     * Wraps cacheManager, so it must stay below that declaration.
     */
    override val preloadedAdsCollector: PreloadedAdsCollector = PreloadedVastCollector(cacheManager)
    /**
     * Wraps mraidPreloadManager for ParameterControllerImpl, its only user here.
     */
    private val mraidParameters = MraidPreloadParameterCollector(mraidPreloadManager)

    override val eventController = EventReporter(
        jsEngine, distributorId, userId, parameterCollector, clientErrorController, networkController, threadAssert
    )
    /**
     * The same preloadedAdsCollector is passed as both vastParameters and preloadedVastCache.
     */
    private val parameterController = ParameterControllerImpl(
        jsEngine,
        baseParameters = parameterCollector,
        vastParameters = preloadedAdsCollector,
        preloadedMraidParameters = mraidParameters,
        preloadedVastCache = preloadedAdsCollector,
        powerSaveModeListener = powerSaveModeListener,
        scope = coroutineScope
    )
    override val sharedDataHandler = SharedDataController(context, jsEngine, coroutineScope, threadAssert)
    private val localStorage = LocalStorageBridge(context, jsEngine)
    /**
     * Receives parameterCollector under the name queryParams, as clientErrorController and
     * mraidPreloadManager do.
     */
    override val placementRegistry = PlacementControllerImpl(jsEngine, queryParams = parameterCollector)
    /**
     * Starts from the consentStatus given to the constructor.
     */
    override val consentProvider = ConsentController(jsEngine, consentStatus, coroutineScope)
    override val initializer = InitializationController(
        jsEngine, parameterCollector, clientErrorController, context, coroutineScope, threadAssert
    )
    /**
     * Receives this module before preloadBridge, coreJsSource, networkClient and adSession are
     * assigned, so its constructor must not read them.
     */
    override val presentationBridge = PresentationController(
        this,
        userId,
        clientErrorController,
        context,
        jsEngine,
        presentationDelegator = presentationDelegator,
        platformData = parameterCollector,
        powerSaveModeListener = powerSaveModeListener,
        assert = threadAssert,
        scope = coroutineScope
    )
    override val preloadBridge = PreloadBridge(
        jsEngine, clientErrorController, cacheManager, mraidPreloadManager, imageCache, context,
        coroutineScope = coroutineScope
    )
    override val coreJsSource: CoreJsSource = CoreJsFileStore(context)
    /**
     * Built by WebUtils from the same networkController that the other services share.
     */
    override val networkClient = WebUtils.createNetworkClient(networkController, context)
    /**
     * Starts null; nothing in this module assigns it.
     */
    override var adSession: OmSessionHolder? = null

    /**
     * Ignores this module's fields: DelegatingAdSession gets componentProvider, receiveChannel
     * becomes its trampolineChannel, and the result is wrapped in ViewControllerModuleDelegate.
     */
    override fun createAdPresenter(
        componentProvider: SdkComponentProvider,
        offer: Offer,
        activityResultListener: ActivityResultListener,
        omCustomData: String?,
        timeoutMillis: Long,
        catalogFrameParams: String,
        receiveChannel: ReceiveChannel<TrackingEvent>,
        adProgressTracking: OfferRequest
    ) = ViewControllerModuleDelegate(
        DelegatingAdSession(
            applicationModule = componentProvider,
            offer = offer,
            activityResultListener = activityResultListener,
            omCustomData = omCustomData,
            timeoutMillis = timeoutMillis,
            catalogFrameParams = catalogFrameParams,
            trampolineChannel = receiveChannel,
            adProgressTracking = adProgressTracking
        )
    )

    override fun createNoOffersPayload(activityResultListener: ActivityResultListener, uiComponents: UiComponents) =
        NoOffersPayload(activityResultListener, uiComponents)

    /**
     * Passes every argument straight through, so this module's own imageCache and collectors are
     * used only if the caller passes them in.
     */
    override fun createRequiredInfoController(
        activityResultListener: ActivityResultListener,
        imageCache: ImageCache,
        parameterCollector: DeviceParameterCollector,
        preloadedAdsCollector: PreloadedAdsCollector,
        uiComponents: UiComponents,
        requiredInfos: List<RequiredInfo>
    ) = RequiredInfoController(activityResultListener, imageCache, parameterCollector, preloadedAdsCollector, uiComponents, requiredInfos)

    /**
     * The parameters of the preloaded VAST ads in the cache.
     */
    private class PreloadedVastCollector(override val cacheManager: CacheApi) : PreloadedAdsCollector, PreloadContext {
        // Returns the result of collectPreloadedParameters; cacheManager fills the property that
        // the implemented interfaces declare.
        override suspend fun getParameters() = collectPreloadedParameters()
    }
}
