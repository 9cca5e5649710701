/*
 * A full-screen HTML ad controller, used by the viewer activity for every offer type without a
 * dedicated controller. It passes each constructor argument unchanged to
 * DraraTixBaseFullScreenWebViewController, so all loading, timeout, tracking and lifecycle
 * behaviour comes from that base. Because the class is open, a subclass can build on it and
 * override initialize again. Any new constructor parameter has to be both added here and mapped
 * into the base call, or the base will never see it.
 */
package com.draratix.android.sdk.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.offer.model.Offer
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.OfferRequest
import app.cache.store.DialogPresenter
import network.NetworkConnectionMonitor
import app.ads.noop.OmSessionHolder
import app.power.PowerSaveModeListener
import app.util.AdWebViewClient
import app.util.EventController
import app.util.ManagedWebView
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import kotlinx.coroutines.CoroutineScope

/**
 * A subclass of [DraraTixBaseViewController].
 * This implements [DraraTixBaseViewController] for loading HTML.
 */
internal open class DraraTixOfferWebViewController(
    activity: AppCompatActivity,
    savedInstanceState: Bundle?,
    ad: Offer,
    draraTixBaseViewControllerListener: DraraTixBaseViewController.ViewControllerListener,
    webView: ManagedWebView,
    draraTixWebViewClient: AdWebViewClient,
    clientErrorController: ClientErrorControllerIf,
    activityResultListener: ActivityResultListener,
    loadingTimeoutMillis: Long,
    catalogFrameParams: String,
    omSessionHolder: OmSessionHolder?,
    powerSaveMode: PowerSaveModeListener,
    adProgressTracking: OfferRequest,
    pageReadyTimer: EventController,
    assert: ThreadAssert,
    scope: CoroutineScope,
    webViewPresentationCustomEventController: PresentationEvents,
    networkConnectionMonitor: NetworkConnectionMonitor,
    internetConnectionDialog: DialogPresenter
) : DraraTixBaseFullScreenWebViewController(
    activity = activity,
    savedInstanceState = savedInstanceState,
    ad = ad,
    draraTixBaseViewControllerListener = draraTixBaseViewControllerListener,
    webView = webView,
    webViewClient = draraTixWebViewClient,
    clientErrorController = clientErrorController,
    activityResultListener = activityResultListener,
    loadingTimeoutMillis = loadingTimeoutMillis,
    catalogFrameParams = catalogFrameParams,
    omSessionHolder = omSessionHolder,
    powerSaveMode = powerSaveMode,
    adProgressTracking = adProgressTracking,
    scope = scope,
    assert = assert,
    pageReadyTimer = pageReadyTimer,
    webViewPresentationCustomEventController = webViewPresentationCustomEventController,
    networkConnectionMonitor = networkConnectionMonitor,
    internetConnectionDialog = internetConnectionDialog
) {

    // Adds nothing to the base initialization. The constructor only maps names onto the base:
    // draraTixWebViewClient becomes webViewClient.
    // The activity fills these from the matching module components.
    override fun initialize() {
        // Removing this call would skip the base setup entirely, because the activity calls
        // initialize once right after construction and before registering lifecycle observers.
        super.initialize()
    }
}
