/*
 * Shows one full-screen ad that is held in the shared PresentationHolder session. onCreate reads
 * that session, picks a view controller from the offer's type string and passes it the session's
 * components. It stores the controller both here and on the session as baseViewController,
 * initializes it, and registers it and its extra observer with the activity lifecycle. After that,
 * the activity lifecycle, back, permission and activity-result callbacks forward to the
 * controller. The activity is also the controller's listener and applies its orientation requests,
 * and it keeps the window immersive at creation and whenever focus returns.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.offer.model.MraidAdContent
import app.offer.model.WebTrafficAd
import app.presentation.WebViewPresentationController
import app.util.ManagedWebView
import app.util.PresentationHolder
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject
import webview.WebViewBridge

/**
 * A subclass of [AppCompatActivity].
 * This implements [DraraTixBaseViewController.ViewControllerListener].
 * This manages [DraraTixBaseViewController] based on [AppCompatActivity] lifecycle state.
 */
internal class DraraTixOfferViewerActivity : AppCompatActivity(), DraraTixBaseViewController.ViewControllerListener {

    /**
     * Null until onCreate builds a controller, left null when there is no session, and reset in
     * onDestroy; every forwarding callback uses ?. so it does nothing while this is null.
     */
    private var viewController: DraraTixBaseViewController? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DraraTixLog.d("onCreate")

        // Zero resources for both enter and exit animations, so the ad appears with no transition.
        overridePendingTransition(0, 0)

        // The session comes from a shared holder, not from the intent. When it is missing there is
        // nothing to present, so the activity finishes and returns before any flags or controller
        // are set up.
        if (PresentationHolder.adSession == null) {
            DraraTixLog.w("Cancelling ad. Cannot recreate DraraTixOfferViewerActivity.")
            finish()
            return
        }

        // Immersive sticky hides the system bars and lets a swipe show them only briefly; the
        // layout flags lay content out as if the bars were already hidden, so it does not shift
        // when they appear.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hides top bar
                )

        // run makes the session the receiver, so unqualified names such as offer, context and
        // eventController are session members. That is why the activity must be written as
        // this@DraraTixOfferViewerActivity. The value of the chosen when branch becomes
        // viewController.
        viewController = PresentationHolder.adSession?.run {
            // Built for every type, but the mraid branch uses it only when no preloaded web view
            // is found; its presentation controller wraps the web view that it displays.
            val presentationWebView = ManagedWebView(this@DraraTixOfferViewerActivity, offer.userAgent)
            val presentationController = WebViewPresentationController(presentationWebView, coroutineScope)
            // Exact string match on the type: "vast_video", "mraid" and "web_traffic" get
            // dedicated controllers, and every other value, including unknown ones, gets the
            // generic HTML controller.
            when (offer.type) {
                "vast_video" -> {
                    // This branch requires the session's omCustomData to be non-null, because the
                    // !! throws NullPointerException otherwise.
                    val viewController = DraraTixVastViewController(
                        activity = this@DraraTixOfferViewerActivity,
                        appContext = context,
                        savedState = savedInstanceState,
                        ad = offer,
                        eventController = eventController,
                        cacheController = cacheManager,
                        draraTixBaseViewControllerListener = this@DraraTixOfferViewerActivity,
                        clientErrorController = clientErrorController,
                        activityResultListener = activityResultListener,
                        timeoutMillis = timeoutMillis,
                        trackingDelegate = trackingDelegate,
                        omSessionHolder = adSession,
                        omCustomData = omCustomData!!,
                        trampolineChannel = trampolineChannel,
                        adProgressTracking = adProgressTracking,
                        networkController = networkController,
                        powerSaveMode = powerSaveModeListener,
                        webView = presentationWebView,
                        pageReadyTimer = pageReadyTimer,
                        assert = threadAssert,
                        scope = coroutineScope,
                        internetConnectionDialog = internetConnectionDialog,
                        webViewPresentationCustomEventController = presentationController,
                        networkConnectionMonitor = networkConnectionMonitor
                    )
                    // Every branch does the same write-back, so the session and this activity
                    // refer to the same controller object.
                    baseViewController = viewController
                    viewController
                }
                "mraid" -> {
                    // Null means no mraid web view was preloaded for this placement (the catalog
                    // frame params name it). The fresh presentationWebView is then used instead.
                    val preloadedMraidWebView = mraidPreloadManager.findPreloadedWebView(JSONObject(catalogFrameParams).optLong("placement_id"))
                    val presentationModuleWebView = preloadedMraidWebView ?: presentationWebView
                    // The mode and the JS interface are chosen together: a preloaded view brings
                    // its own mraidJSInterface, while the fresh view uses the session's
                    // mraidBridge.
                    val (presentationMode, mraidJSInterface) = if (preloadedMraidWebView != null) {
                        DraraTixLog.d("Displaying preloaded mraid offer.")
                        DraraTixMraidViewController.PresentationMode.PRELOADED_DISPLAYED to preloadedMraidWebView.mraidJSInterface
                    } else {
                        DraraTixLog.d("Displaying NON preloaded mraid offer.")
                        DraraTixMraidViewController.PresentationMode.NON_PRELOADED_DISPLAYED to mraidBridge
                    }
                    // offer must really be MraidAdContent, or the cast throws ClassCastException.
                    // Both the WebViewBridge and a new WebViewPresentationController are built on
                    // presentationModuleWebView, so they act on whichever view is actually shown.
                    val mraidViewController = DraraTixMraidViewController(
                        activity = this@DraraTixOfferViewerActivity,
                        savedInstanceState = savedInstanceState,
                        offer = offer as MraidAdContent,
                        viewControllerListener = this@DraraTixOfferViewerActivity,
                        preloadManager = mraidPreloadManager,
                        mraidWebView = presentationModuleWebView,
                        mraidBridge = mraidJSInterface,
                        adWebViewClient = webViewClient,
                        presentationMode = presentationMode,
                        clientErrorController = clientErrorController,
                        activityResultListener = activityResultListener,
                        timeoutMillis = timeoutMillis,
                        catalogFrameParams = catalogFrameParams,
                        omSessionHolder = adSession,
                        networkClient = networkClient,
                        bridge = WebViewBridge(presentationModuleWebView),
                        powerSaveModeListener = powerSaveModeListener,
                        adProgressTracking = adProgressTracking,
                        scope = coroutineScope,
                        assert = threadAssert,
                        pageReadyTimer = pageReadyTimer,
                        webViewPresentationCustomEventController = WebViewPresentationController(presentationModuleWebView, coroutineScope),
                        networkConnectionMonitor = networkConnectionMonitor,
                        dialogPresenter = internetConnectionDialog,
                        networkController = networkController
                    )
                    baseViewController = mraidViewController
                    mraidViewController
                }
                "web_traffic" -> {
                    // offer must be a WebTrafficAd, or the cast throws. This is the only branch
                    // that receives distributorId, userId, imageCache and pageTimeRecorder.
                    val webTrafficViewController = DraraTixWebTrafficViewController(
                        activity = this@DraraTixOfferViewerActivity,
                        savedInstance = savedInstanceState,
                        distributorId = distributorId,
                        userId = userId,
                        ad = offer as WebTrafficAd,
                        viewControllerListener = this@DraraTixOfferViewerActivity,
                        eventController = eventController,
                        imageCacheManager = imageCache,
                        hyprWebView = presentationWebView,
                        webViewClient = webViewClient,
                        clientErrorController = clientErrorController,
                        activityResultListener = activityResultListener,
                        webViewTimeout = timeoutMillis,
                        catalogFrameParams = catalogFrameParams,
                        omSessionHolder = adSession,
                        trampolineChannel = trampolineChannel,
                        pageTimeRecorder = pageTimeRecorder,
                        powerSaveMode = powerSaveModeListener,
                        adProgressTracking = adProgressTracking,
                        assert = threadAssert,
                        scope = coroutineScope,
                        pageReadyTimer = pageReadyTimer,
                        webViewPresentationCustomEventController = presentationController,
                        networkConnectionMonitor = networkConnectionMonitor,
                        internetConnectionDialog = internetConnectionDialog
                    )
                    baseViewController = webTrafficViewController
                    webTrafficViewController
                }
                else -> {
                    // Uses the fresh presentationWebView and the presentationController built
                    // around it at the top of the block.
                    val webViewController = DraraTixOfferWebViewController(
                        activity = this@DraraTixOfferViewerActivity,
                        savedInstanceState = savedInstanceState,
                        ad = offer,
                        draraTixBaseViewControllerListener = this@DraraTixOfferViewerActivity,
                        webView = presentationWebView,
                        draraTixWebViewClient = webViewClient,
                        clientErrorController = clientErrorController,
                        activityResultListener = activityResultListener,
                        loadingTimeoutMillis = timeoutMillis,
                        catalogFrameParams = catalogFrameParams,
                        omSessionHolder = adSession,
                        powerSaveMode = powerSaveModeListener,
                        adProgressTracking = adProgressTracking,
                        pageReadyTimer = pageReadyTimer,
                        assert = threadAssert,
                        scope = coroutineScope,
                        webViewPresentationCustomEventController = presentationController,
                        networkConnectionMonitor = networkConnectionMonitor,
                        internetConnectionDialog = internetConnectionDialog
                    )
                    baseViewController = webViewController
                    webViewController
                }
            }
        }?.also {
            // Runs only when a controller was built. initialize is called before either observer
            // is registered, and two observers are added: the controller itself and the separate
            // observer it returns.
            it.initialize()
            lifecycle.addObserver(it)
            lifecycle.addObserver(it.getLifecycleObserver())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The controller writes into the same bundle that a later onCreate passes back to the new
        // controller as its savedInstanceState.
        viewController?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        DraraTixLog.d("onStart")
        // On start and resume, super runs first and then the controller is told.
        viewController?.onStart()
    }

    override fun onResume() {
        super.onResume()
        DraraTixLog.d("onResume")
        viewController?.onResume()
    }

    override fun onPause() {
        DraraTixLog.d("onPause")
        super.onPause()
        // The controller hears onPause after super; isFinishing is true once finish() has been
        // called, for example from the no-session path or by the controller.
        viewController?.onPause()
        // cleanUp fires only when the activity is actually going away, not on an ordinary
        // pause, and always after onPause.
        if (isFinishing) {
            viewController?.cleanUp()
        }
    }

    override fun onStop() {
        DraraTixLog.d("onStop")
        // On stop and destroy, the controller is told before super, the reverse of the start
        // order.
        viewController?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        DraraTixLog.d("onDestroy")
        viewController?.onDestroy()
        // Dropping the reference makes any later forwarded callback a no-op.
        viewController = null
        super.onDestroy()
    }

    public override fun onBackPressed() {
        // super.onBackPressed is not called, so the back key does not finish the activity by
        // itself; the controller alone decides what back does.
        viewController?.onBackPressed()
    }

    @SuppressLint("InlinedApi")
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Applies the same flags as onCreate each time the window regains focus, because the
        // system can clear them while the window is unfocused.
        if (hasFocus) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hides top bar
                    )
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked: [GRANTED, DENIED] counts as granted, and an empty
        // array, as from a cancelled request, counts as rejected.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            viewController?.onPermissionGranted(requestCode)
        } else {
            viewController?.onPermissionRejected(requestCode)
        }
    }

    override fun setOrientation(orientation: Int) {
        // A callback from ViewControllerListener; the int is assigned unchanged to
        // requestedOrientation, so it should be one of the ActivityInfo screen-orientation
        // constants.
        requestedOrientation = orientation
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The controller sees the result first, then super passes it on to the default handling,
        // such as fragments.
        viewController?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
