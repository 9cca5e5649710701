/*
 * Extends the shared provider with one ad's values: the offer and its result listener, the timeout
 * and catalog parameters, the tracking channel, and the web client, MRAID bridge, connection
 * monitor, dialog and trackers tied to that ad.
 */
package app.controller

import app.cache.store.DialogPresenter
import app.cache.store.MraidBridge
import network.NetworkConnectionMonitor
import app.offer.model.Offer
import app.presentation.ActivityResultListener
import app.tracking.OfferRequest
import app.tracking2.TrackingEvent
import app.util.AdWebViewClient
import app.util.EventController
import app.webview.tracking.TrackerListener
import app.webview.tracking.TrackerProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Adds the per-ad values on top of the shared provider. Their types match createAdPresenter's
 * parameters, so these getters can feed it directly.
 */
@ExperimentalCoroutinesApi
internal interface ExtendedComponentProvider : SdkComponentProvider {
    val offer: Offer

    val activityResultListener: ActivityResultListener

    /**
     * Nullable, like createAdPresenter's omCustomData.
     */
    val omCustomData: String?

    val timeoutMillis: Long

    val catalogFrameParams: String

    val pageTimeRecorder: TrackerProvider

    /**
     * Fits createAdPresenter's receiveChannel parameter as is.
     */
    val trampolineChannel: ReceiveChannel<TrackingEvent>

    val adProgressTracking: OfferRequest

    val webViewClient: AdWebViewClient

    /**
     * This is app.util.EventController, a different type from the app.tracking.EventController
     * used for eventController.
     */
    val pageReadyTimer: EventController

    val mraidBridge: MraidBridge

    val networkConnectionMonitor: NetworkConnectionMonitor

    val internetConnectionDialog: DialogPresenter

    /**
     * Both tracking members come from app.webview.tracking, unlike the app.tracking2 events
     * carried by trampolineChannel.
     */
    val trackingDelegate: TrackerListener
}
