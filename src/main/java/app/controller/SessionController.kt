/*
 * Runs one SDK session over an ApplicationModule that it wires back to itself. initialize stores
 * the build version, calls fetchGaid, and loads the cache journals and the core source. It then
 * hands the core's answer to handleInitResult, which completes setup, fails, or goes to
 * updateJavascript. That path downloads a new core, shuts this session down and initializes a
 * replacement controller. Meanwhile the core and the placements call the delegate methods, and
 * each one forwards in a single line to a module component.
 */
package app.controller

import android.content.Context
import app.ads.noop.OmSessionManagerImpl
import app.init.InitializationDelegator
import app.placement.PlacementImpl
import app.presentation.PresentationDelegator
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import app.init.InitResult as CoreInitResult

/**
 * One session of the SDK: its application module, the core it runs and the state of its
 * initialization. Created on the main thread.
 */
@ExperimentalCoroutinesApi
internal class SessionController(
    private val appContext: Context,
    private val distributorId: String,
    private val userId: String,
    private val consentStatus: ConsentStatus
) : InitializationDelegator, PresentationDelegator, PlacementImpl.PlacementDelegate, CoroutineScope {

    /**
     * With a SupervisorJob, one failed child doesn't cancel its siblings. shutdown's cancel()
     * stops every coroutine launched on this session, and all of them are dispatched to the main
     * thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    val applicationModule = ApplicationModule(appContext, distributorId, userId, consentStatus, this, this)

    /**
     * initialize sets INITIALIZING, the result handling sets COMPLETE or FAILED, and shutdown
     * resets it to NOT_INITIALIZED.
     */
    var state = DraraTixState.NOT_INITIALIZED

    sealed class InitResult {
        /** The core was updated and [controller], a new session on it, replaces this one. */
        class ControllerResult(val controller: SessionController) : InitResult()

        object CompletedResult : InitResult()

        /**
         * Returned when the core didn't load, when it answered Unavailable or Failed, or when the
         * error handling after a failed update ended there.
         */
        object FailedResult : InitResult()
    }

    /**
     * The steps run in order on the caller's coroutine; the collector passed to fetchGaid is the
     * same one the initializer reads later.
     */
    suspend fun initialize(): InitResult {
        state = DraraTixState.INITIALIZING
        applicationModule.coreJsSource.storeSdkBuildVersion()
        applicationModule.parameterCollector.fetchGaid(appContext)
        applicationModule.cacheManager.loadJournals()

        if (!applicationModule.jsEngine.loadSharedJs(applicationModule.coreJsSource.getCoreJsSource())) {
            // A broken download is dropped, so the next initialization loads the bundled core.
            applicationModule.coreJsSource.deleteCoreJs()
            state = DraraTixState.INITIALIZATION_FAILED
            return InitResult.FailedResult
        }
        return handleInitResult(applicationModule.initializer.initialize(this, applicationModule.parameterCollector))
    }

    private suspend fun handleInitResult(result: CoreInitResult): InitResult = when (result) {
        is CoreInitResult.Placements -> {
            // Placements are registered first, with this controller as their delegate, so lookups
            // made once presentation starts find them.
            applicationModule.placementRegistry.onPlacementUpdate(result.placementsJsonString, this)
            applicationModule.consentProvider.initConsentController()
            applicationModule.presentationBridge.startPresentation()
            applicationModule.preloadBridge.initPreloadScript()
            state = DraraTixState.INITIALIZATION_COMPLETE
            InitResult.CompletedResult
        }
        is CoreInitResult.UpdateJavascript -> updateJavascript(result)
        else -> {
            state = DraraTixState.INITIALIZATION_FAILED
            InitResult.FailedResult
        }
    }

    /**
     * Downloads the new core within its timeout (seconds), stores it and starts a new session on
     * it.
     */
    private suspend fun updateJavascript(update: CoreInitResult.UpdateJavascript): InitResult {
        DraraTixLog.d("Updating the core to version ${update.version}")
        // The timeout is in seconds: 10 becomes 10000 ms, computed as a Long. On expiry, or with a
        // timeout of zero or less, withTimeoutOrNull returns null and the failure branch runs.
        val response = withTimeoutOrNull(update.timeout * 1000L) {
            applicationModule.networkController.getRequest(update.url)
        }
        if (response !is NetworkResponse.Success || !response.isResponseCodeSuccessful() ||
            !applicationModule.coreJsSource.writeToCoreJsFile(response.value)
        ) {
            // The initializer's answer to the error is handled like any other answer, so the
            // session may still complete on its current core.
            return handleInitResult(applicationModule.initializer.handleInitError("Failed to update the core to version ${update.version}"))
        }
        shutdown()
        val controller = SessionController(appContext, distributorId, userId, consentStatus)
        // Only a completed replacement becomes ControllerResult. A failed one's FailedResult is
        // returned as is, and this session stays shut down either way.
        return when (val result = controller.initialize()) {
            InitResult.CompletedResult -> InitResult.ControllerResult(controller)
            else -> result
        }
    }

    fun shutdown() {
        // Cancelling first stops this session's coroutines before the engine, receiver, listeners
        // and cache they may use are released.
        cancel()
        applicationModule.jsEngine.close()
        applicationModule.powerSaveModeListener.unregisterReceiver()
        applicationModule.sharedDataHandler.clearListeners()
        applicationModule.cacheManager.close()
        applicationModule.adSession?.finishSession()
        state = DraraTixState.NOT_INITIALIZED
    }

    override fun getPlacement(name: String): Placement = applicationModule.placementRegistry.getPlacement(name)

    suspend fun doClearCache() {
        StorageLoadCoroutine(this).run()
    }

    override fun loadAd(placementName: String) {
        // Evaluates the core's loadAd for the placement.
        applicationModule.placementRegistry.loadAd(placementName)
    }

    override fun showAd(placementName: String) {
        // A registry answer that isn't a PlacementImpl makes this cast throw ClassCastException.
        applicationModule.presentationBridge.showPresentation(getPlacement(placementName) as PlacementImpl)
    }

    override suspend fun setSharingEndpoint(endpoint: String) {
        applicationModule.eventController.sharingEndpoint = endpoint
    }

    override suspend fun setCompletionEndpoint(endpoint: String) {
        applicationModule.eventController.completionEndpoint = endpoint
    }

    /**
     * The duration update endpoint is stored as viewingEndpoint.
     */
    override suspend fun setDurationUpdateEndpoint(endpoint: String) {
        applicationModule.eventController.viewingEndpoint = endpoint
    }

    override suspend fun initOmSdk(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        applicationModule.adSession = OmSessionManagerImpl.createSession(
            appContext, omPartnerName, omApiVersion, omSdkUrl,
            applicationModule.networkController, applicationModule.threadAssert
        )
    }
}
