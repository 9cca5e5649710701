package com.draratix.android.sdk.core

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import app.ads.preload.CacheManager
import app.controller.SessionController
import app.controller.SessionCreator
import app.controller.SessionFactory
import app.cache.store.DeviceUtils
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
@SuppressLint("StaticFieldLeak")
object DraraTix : DraraTixIf {
    /**
     * After a failed initialization, calls within this many milliseconds report failure without
     * creating a session.
     */
    const val COOL_OFF_DELAY = 15000L //15 seconds

    /**
     * Wait before reporting a failure caused by the cool-off window.
     */
    const val COOL_OFF_RESPONSE_DELAY = 1000L // 1 second
    /**
     * SupervisorJob keeps the scope alive when a child fails, so later initialize calls can still
     * launch.
     */
    internal val job: CompletableJob = SupervisorJob()
    internal val scope = CoroutineScope(Dispatchers.Main + job)
    internal var draraTixController: SessionController? = null
    internal var initializationListener: DraraTixIf.DraraTixInitializationListener? = null
    internal var factory: SessionCreator = SessionFactory()
    /**
     * -1 means no failure recorded, so now minus -1 far exceeds COOL_OFF_DELAY and no cool-off
     * applies.
     */
    internal var lastFailureTime = -1L

    /**
     * This method is used to initialize the DraraTix SDK. The result happens through the [listener]
     * object.
     *
     *
     * @param context - Context used to initialize the SDK.
     * @param listener - Callback for initialization complete or failed.
     */
    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        listener: DraraTixIf.DraraTixInitializationListener?
    ) {
        this.initialize(context, distributorId, userId, ConsentStatus.CONSENT_STATUS_UNKNOWN, listener)
    }

    /**
     * This method is used to initialize the DraraTix SDK. The result happens through the [listener]
     * object.
     *
     *
     * @param context - Context used to initialize the SDK.
     * @param consentStatus - The user's GDPR Consent Status
     * @param listener - Callback for initialization complete or failed.
     */
    override fun initialize(
        context: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus ,
        listener: DraraTixIf.DraraTixInitializationListener?
    ) {
        // Checked before the null checks, so old devices get initializationFailed rather than an
        // exception.
        if (DeviceUtils.isPreLollipop()) {
            DraraTixLog.e("DraraTix requires Android OS version 5.0 or newer. SDK disabled.")
            listener?.initializationFailed()
            return
        }

        // Throws IllegalStateException on the caller's thread before anything is launched.
        checkNotNull(userId) { "userId must be non-null." }

        checkNotNull(distributorId) { "distributorId must be non-null." }

        // Cancels any initialization still running, so only the newest call proceeds.
        job.cancelChildren()
        scope.launch {
            DraraTixLog.setup(context)
            // Replaces any earlier listener; results go to the listener of the latest call.
            initializationListener = listener
            // The previous session is shut down before a new one is created.
            draraTixController?.shutdown()
            draraTixController = null
            initializeHyprController(context, distributorId, userId, consentStatus)
        }
    }

    @ExperimentalCoroutinesApi
    suspend fun initializeHyprController(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ) {

        withContext(Dispatchers.Main) {
            if (isInCooloffPeriod().not()) {
                draraTixController = factory.createSession(
                    context.applicationContext,
                    distributorId,
                    userId,
                    consentStatus
                )

                // If no session was created, returns without calling the listener.
                val controller = draraTixController ?: return@withContext
                // ControllerResult swaps in the returned controller, while CompletedResult keeps
                // the one just created.
                when (val result = controller.initialize()) {
                    is SessionController.InitResult.ControllerResult -> {
                        draraTixController = result.controller
                        lastFailureTime = -1L
                        initializationListener?.initializationComplete()
                    }
                    is SessionController.InitResult.CompletedResult -> {
                        draraTixController = controller
                        lastFailureTime = -1L
                        initializationListener?.initializationComplete()
                    }
                    is SessionController.InitResult.FailedResult -> {
                        draraTixController = null
                        initializationListener?.initializationFailed()
                        // Starts the cool-off window that rejects retries for COOL_OFF_DELAY.
                        lastFailureTime = System.currentTimeMillis()
                    }
                }
            } else {
                delay(COOL_OFF_RESPONSE_DELAY)
                DraraTixLog.i("DraraTix Initialization Failed recently, please wait before trying again.")
                initializationListener?.initializationFailed()
            }
        }
    }

    /**
     * This method is used to get a valid `Placement` object for a given [placementName].
     *
     * @param placementName - Name of the placement to retrieve.
     * @return A placement object to use to create ads with or a fallback placement if none is available.
     */
    override fun getPlacement(placementName: String?): Placement {
        // A null name, no controller or no match yields a fallback placement carrying the given
        // name.
        return placementName?.let { draraTixController?.getPlacement(it) }
            ?: WebUtils.createPlacement(placementName)
    }

    /**
     * @return A set of the currently available placements, or an empty set if not initialized.
     */
    override fun getPlacements(): Set<Placement>{
        return draraTixController?.applicationModule?.placementRegistry?.placements ?: setOf()
    }

    /**
     * @return [DraraTixState] Current initialization state.
     */
    override fun getInitializationState(): DraraTixState {
        // Also NOT_INITIALIZED after a failure, since failure clears the controller.
        return draraTixController?.state ?: DraraTixState.NOT_INITIALIZED
    }

    /**
     * Sets the GDPR Consent Status
     */
    override fun setConsentStatus(consentStatus: ConsentStatus){
        draraTixController?.applicationModule?.consentProvider?.onConsentChanged(consentStatus)
    }

    internal fun clearCache() {
        draraTixController?.apply {
            // Launched in the controller's own scope on the IO dispatcher.
            launch(Dispatchers.IO) {
                doClearCache()
            }
        }
    }

    internal fun getOfferCacheMap(): Map<String, AdCacheEntity> {
        // Empty when there is no controller.
        return (draraTixController?.applicationModule?.cacheManager as CacheManager?)?.getAdCacheMap().orEmpty()
    }

    internal suspend fun getAssetCacheEntity(mediaAssetURL: String): AssetCacheEntity? {
        return (draraTixController?.applicationModule?.cacheManager as CacheManager?)?.getOrCreateAssetEntity(mediaAssetURL)
    }

    internal fun getSharedJSVersion(): Int? {
        return draraTixController?.applicationModule?.parameterCollector?.mobileJsVersion
    }

    internal fun getConsentStatus(): ConsentStatus {
        return draraTixController?.applicationModule?.consentProvider?.consentState ?: ConsentStatus.CONSENT_STATUS_UNKNOWN
    }

    internal fun isInCooloffPeriod(): Boolean {
        // Example: a failure at 100000 ms blocks attempts until 115000 ms.
        return (System.currentTimeMillis() - lastFailureTime) < COOL_OFF_DELAY
    }

}
