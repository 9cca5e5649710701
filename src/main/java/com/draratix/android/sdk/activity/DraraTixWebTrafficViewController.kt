/*
 * Runs a multi-step web traffic ad in a WebView. It first gets an offer, either by posting to the
 * catalog frame or by waiting for catalog events on trampolineChannel. It then parses the offer
 * JSON and walks the WebView through the offer's URLs one step at a time. For each step it loads
 * the URL, starts a page-time tracker, waits for the page to finish or for a load timeout, injects
 * that step's JavaScript once, and counts down the minimum visit time before the header shows Next
 * or Finish. Finishing either posts the offer completion and exits, or loads the offer's
 * completion page. Flags such as webTrafficReady, loadingPage, paused and destroyed are shared
 * between WebView callbacks, lifecycle hooks and the header and footer presenters, and many
 * methods assert that they run on the main thread.
 */
package com.draratix.android.sdk.activity

import app.webview.closeable.CloseableWebView
import app.webview.closeable.CloseableWebViewPresenter
import app.footer.FooterPresenter
import app.ui.pager.HeaderPresenter
import app.ui.pager.PagerNavigator
import app.ui.pager.WebTrafficHeaderPresenter
import app.offer.model.Orientation
import app.offer.model.ViewingConfig
import app.offer.model.WebTrafficAd
import app.offer.model.WebTrafficOffer
import network.NetworkConnectionMonitor
import app.ads.noop.OmSessionHolder
import app.webview.tracking.PageTimeTracker
import app.webview.tracking.Tracker
import app.webview.tracking.TrackerProvider
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.EventController
import app.tracking.OfferRequest
import app.tracking.RequestResult
import app.tracking2.TrackingEvent
import app.cache.store.ClientErrorType
import app.cache.store.ImageCache
import app.cache.store.ImageResult
import app.cache.store.DialogPresenter
import app.util.AdWebViewClient
import app.util.AdWebViewClient.WebUtils
import app.util.BaseWebChromeClient
import app.util.ManagedWebView
import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.footer.FooterFragment
import com.draratix.android.sdk.header.WebTrafficHeaderFragment
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * WebTraffic Controller
 * @param activity Activity context for this view controller
 * @param viewControllerListener listener for relevant state changes
 * @param clientErrorController client error controller for sending client errors
 * @param eventController event controller for sending network requests
 * @param adProgressTracking ad progress tracking for keeping track of user's current progress
 */
@Suppress("LongParameterList")
internal class DraraTixWebTrafficViewController(
    activity: AppCompatActivity,
    private var savedInstance: Bundle?,
    distributorId: String,
    val userId: String,
    private val ad: WebTrafficAd,
    viewControllerListener: DraraTixBaseViewController.ViewControllerListener,
    val eventController: EventController,
    val imageCacheManager: ImageCache,
    hyprWebView: ManagedWebView,
    private val webViewClient: AdWebViewClient,
    private val clientErrorController: ClientErrorControllerIf,
    activityResultListener: ActivityResultListener,
    webViewTimeout: Long,
    private val catalogFrameParams: String,
    omSessionHolder: OmSessionHolder?,
    internal val trampolineChannel: ReceiveChannel<TrackingEvent>,
    var pageTimeRecorder: TrackerProvider,
    powerSaveMode: PowerSaveModeListener,
    adProgressTracking: OfferRequest,
    assert: ThreadAssert,
    scope: CoroutineScope,
    pageReadyTimer: app.util.EventController,
    webViewPresentationCustomEventController: PresentationEvents,
    networkConnectionMonitor: NetworkConnectionMonitor,
    internetConnectionDialog: DialogPresenter
) : DraraTixBaseViewController(
    activity,
    viewControllerListener,
    activityResultListener,
    webViewTimeout,
    powerSaveMode,
    adProgressTracking,
    hyprWebView,
    omSessionHolder,
    ad,
    clientErrorController,
    pageReadyTimer,
    scope,
    assert,
    networkConnectionMonitor,
    webViewPresentationCustomEventController,
    internetConnectionDialog
),
    FooterContract.URLPresenter,
    FooterContract.NavigationPresenter,
    PagerNavigator,
    AdWebViewClient.PageListener,
    CloseableWebViewContract.ParentPresenter,
    DraraTixBaseViewController.CreateWindowListener,
    AdWebViewClient.RequestInterceptor,
    LifecycleObserver {

    // Set to true in applyWebTrafficObject and to false in showWebTrafficPageOrClose. It gates
    // http logging in interceptRequest and, together with ad.skipProscenium, the countdown start
    // in onPageFinished.
    private var webTrafficReady: Boolean = false
    // Holds the step indices whose onPageLoadJS has already been injected. Nothing removes
    // entries, so each index runs its scripts at most once for the life of this controller.
    private val javaScriptExecutedSteps = mutableListOf<Int>()

    // Holds the load-timeout job for the current step. onPageFinished cancels it, so its body runs
    // only when a page takes longer than maximumPageLoadWaitTimeInSeconds.
    private var pageLoadJob: Job? = null
    private var countDownJob: Job? = null

    // Set to true when a step or the completion page starts loading. The next onPageFinished
    // clears the WebView history and sets it back to false, and while it is true onBackPressed
    // will not call goBack.
    private var loadingPage: Boolean = false
    // Set only by showWebTrafficPageOrClose, after which onBackPressed never walks back through
    // the WebView history.
    private var nonClosable = false
    // Holds the seconds left in the current step's minimum visit. openWebPage resets it, the
    // countdown job decrements it, and onNextClicked refuses to advance while it is above zero.
    var countDownSeconds: Int = 0
    private var countDownTimerActive: Boolean = false
    // Zero-based index into webTrafficObject.urls. Only onNextClicked advances it, and
    // showStepButtons compares it with the last index to choose between Next and Finish.
    private var webTrafficStepIndex: Int = 0
    // Holds the tracker for the current step's URL. openWebPage creates it, and onNextClicked and
    // onFinishClicked report it and set it to null.
    var pageTimeRecorderHandle: Tracker? = null
        private set
    lateinit var webTrafficObject: WebTrafficOffer
    private var paused = false
    // Only ever set to true: by showWebTrafficPageOrClose and by onReceivedError. Once set,
    // onPageFinished returns right after cancelling the load timeout.
    private var destroyed = false

    // Set by startWebtraffic. Reading it inside webTrafficLoadDeferred is what turns the offer
    // JSON into a WebTrafficOffer.
    var webTrafficOfferJson: String? = null
    // Set from the catalog completion URL plus the success query, or from the parsed offer's
    // completionUrl. It is saved in saveState and reloaded in initialize when the payout had
    // already completed.
    var thankYouUrl: String? = null

    // Holds the offer-completion post. processCompletionRequest starts a new post only when this
    // job is absent or no longer active.
    private var completionJob: Job? = null

    private lateinit var webViewContainer: LinearLayout
    private lateinit var webTrafficLayout: RelativeLayout
    private lateinit var webTrafficContainer: RelativeLayout
    // Set just before a step URL is loaded so the next onPageStarted skips startUrlIntent.
    // onPageStarted clears it after every call.
    private var pageStartedForWebTraffic = false

    private lateinit var footerFragment: FooterFragment
    lateinit var footerPresenter: FooterContract.Presenter

    private lateinit var webTrafficHeaderFragment: WebTrafficHeaderFragment
    lateinit var webTrafficHeaderPresenter: HeaderPresenter

    private lateinit var closeableWebViewPresenter: CloseableWebViewContract.Presenter

    // Lazy and started only after webTrafficOfferJson is set, so the offer is parsed and applied at
    // most once per controller. If it runs while webTrafficOfferJson is null it completes with no
    // effect and is never re-run. A parse failure reports an error and shows the network dialog
    // instead of opening any step.
    val webTrafficLoadDeferred: Deferred<Unit> = async(Dispatchers.Main, start = CoroutineStart.LAZY) {
        val webTrafficJson = webTrafficOfferJson ?: return@async
        when (val parseResult = WebTrafficOffer.parse(webTrafficJson)) {
            is ImageResult.Success -> {
                val webTrafficOffer = parseResult.value
                // Progress tracking is started with the offer's viewingId before the first step
                // opens.
                adProgressTracking.startAdProgressTracking(webTrafficOffer.viewingId)
                applyWebTrafficObject(webTrafficOffer)
                // Replaces any thank-you URL built from the catalog event with the offer's own
                // completion URL, and that value is what saveState persists.
                thankYouUrl = webTrafficOffer.completionUrl
            }
            is ImageResult.Failure -> {
                DraraTixLog.e("Error with displaying webtraffic ad.")
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeSDKInternalError,
                    "Error with displaying ad because WebTrafficObject is null.", 3
                )
                // A parse failure leaves webTrafficObject uninitialized, so onPageFinished never
                // starts a countdown for this controller.
                showErrorDialog()
            }
        }
    }

    // Must run after initViews has inflated the layout and assigned webViewContainer. The casts
    // throw if the activity layout lacks these fragment ids. The header presenter receives
    // isClosable as it stands at construction.
    fun setupFragments() {
        footerFragment = activity.supportFragmentManager
            .findFragmentById(R.id.draratix_footer_fragment) as FooterFragment
        webTrafficHeaderFragment =
            activity.supportFragmentManager
                .findFragmentById(R.id.header_fragment) as WebTrafficHeaderFragment
        footerPresenter = FooterPresenter(
            this,
            this,
            ad.footer,
            footerFragment,
            true,
            imageCacheManager
        )
        webTrafficHeaderPresenter = WebTrafficHeaderPresenter(
            ad.webTrafficHeader, webTrafficHeaderFragment,
            isClosable, this
        )
        closeableWebViewPresenter =
            CloseableWebViewPresenter(CloseableWebView(webViewContainer), this)
    }

    @RequiresApi(16)
    override fun initialize() {
        super.initialize()
        createWindowListener = this
        setupOrientation()
        initViews()
        setupWebView()

        savedInstance?.let {
            isPayoutComplete = it.getBoolean(KEY_COMPLETE)
            recoveryPostParameters = it.getString(KEY_PARAMS)
            thankYouUrl = it.getString(KEY_THANK_YOU)
            if (isPayoutComplete) {
                when {
                    recoveryPostParameters != null -> loadPostedUrl(recoveryPostParameters)
                    thankYouUrl != null -> {
                        DraraTixLog.d("loading thank you url")
                        webView.loadUrl(thankYouUrl!!)
                    }
                    else -> {
                        clientErrorController.sendClientError(
                            ClientErrorType.HYPRErrorTypeSDKInternalError,
                            "thank you url cannot be null, when payout is complete.",
                            4
                        )
                        launch {
                            exitAdExperience(AdClosedAction.COMPLETE_NO_THANK_YOU)
                        }
                    }
                }
            } else {
                launch {
                    exitAdExperience(AdClosedAction.NATIVE_CLOSE_BUTTON)
                }
            }
        } ?: run {
            startWebTrafficOrThankYou()
        }
    }

    /**
     * Lifecycle called when application resumes
     */
    override fun onResume() {
        // A pending offer JSON that arrived while paused is applied here; the isActive and
        // isCompleted checks keep the lazy deferred from being started twice.
        super.onResume()
        if (webTrafficOfferJson != null) {
            if (!webTrafficLoadDeferred.isActive && !webTrafficLoadDeferred.isCompleted) {
                webTrafficLoadDeferred.start()
            }
        }
        paused = false
        // countDownTimerActive survives onPause, so the countdown restarts with the seconds that
        // remained when it was cancelled.
        if (countDownTimerActive && !startCountDownTimer()) {
            DraraTixLog.v("Count down timer not started, a timer is already active")
        }
        (pageTimeRecorderHandle as PageTimeTracker?)?.setPaused(false)
    }

    /**
     * Lifecycle called when application pauses
     */
    override fun onPause() {
        // Cancelling the countdown job leaves countDownSeconds at its current value for onResume
        // to continue from.
        super.onPause()
        paused = true
        cancelCountDownTimer()
        (pageTimeRecorderHandle as PageTimeTracker?)?.setPaused(true)
    }

    override val adContainer: ViewGroup get() {
        return webTrafficContainer
    }

    // Checks in priority order: the base closable web view, then the closeable overlay web view,
    // then in-page history, then closing. History is used only when no step is loading, the
    // completion page is not showing and the payout is not complete.
    override fun onBackPressed() {
        if (closableWebView != null && closableWebView!!.visibility == View.VISIBLE) {
            closableWebView!!.onBackPressed(this)
        } else if (((closeableWebViewPresenter as CloseableWebViewPresenter).view as CloseableWebView)
                .webViewContainer.visibility == View.VISIBLE
        ) {
            closeableWebViewPresenter.onBackPressed()
        } else if (!loadingPage && webView.canGoBack() && !nonClosable && !isPayoutComplete) {
            webView.goBack()
        } else if (isClosable) {
            launch {
                exitAdExperience(AdClosedAction.BACK_PRESSED)
            }
        } else {
            DraraTixLog.d("This ad is non-closable.")
        }
    }

    /**
     * Clean up web traffic controller
     */
    override fun onDestroy() {
        // The interceptor is detached first so late WebView callbacks stop reaching this
        // controller. Cancelling the channel ends the loop in waitForTrampoline, and the WebView
        // is removed from the container before the base cleanup runs.
        webViewClient.requestInterceptor = null
        completionJob?.cancel()
        trampolineChannel.cancel()
        webView.parent?.let {
            webTrafficContainer.removeView(webView)
        }
        super.onDestroy()
    }

    // Runs on the main thread from webTrafficLoadDeferred. The visit with duration "0" is sent
    // only when a viewing config was already received from a catalog event. The header gets one
    // page dot per offer URL, and then the current step opens, which is index 0 on the first call.
    fun applyWebTrafficObject(webTrafficObject: WebTrafficOffer) {
        threadAssert.runningOnMainThread()
        webTrafficReady = true
        viewingConfig?.let {
            sendWebTrafficVisit(it.token, webTrafficObject.viewingId)
        }
        this.webTrafficObject = webTrafficObject
        with(webTrafficHeaderPresenter as WebTrafficHeaderPresenter) {
            webTrafficHeaderView.setPageCount(webTrafficObject.urls.size, WebUtils.parseHexColor(headerUIModel.pageIndicatorColor))
            webTrafficHeaderView.setTitleText(headerUIModel.titleText)
        }
        openWebPage(webTrafficStepIndex)
    }

    // An error event reports a client error and shows the dialog. A received event stores the
    // viewing config and hands the URLs and SDK config to startWebTrafficAd, which validates them.
    fun handleCatalogEvent(event: TrackingEvent) {
        when (event) {
            is TrackingEvent.TrampolineError -> {
                DraraTixLog.e("Error with call to catalog frame for WebTraffic Ad with ad id: ${ad.id}")
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeWebTrafficEmptyResponse,
                    "Error with call to catalog frame for WebTraffic Ad with ad id: ${ad.id}",
                    3
                )
                showErrorDialog()
            }
            is TrackingEvent.TrampolineReceived -> {
                viewingConfig = event.viewingConfig
                startWebTrafficAd(
                    event.completionUrl,
                    event.viewingConfig,
                    event.sdkConfig,
                    event.impressionUrls
                )
            }
        }
    }

    // With skip_thank_you_screen, closing posts the offer completion. Otherwise it loads the
    // offer's completion URL.
    fun onCloseRequested() {
        threadAssert.runningOnMainThread()
        with(ad) {
            if (skipThankYouScreen) {
                processCompletionRequest()
            } else {
                showWebTrafficPageOrClose()
            }
        }
    }

    fun showWebTrafficPageOrClose() {
        webView.stopLoading()
        // Clearing webTrafficReady stops http interception. nonClosable and loadingPage keep
        // onBackPressed from walking back into step history, and destroyed makes onPageFinished
        // return early, so no countdown or step JavaScript runs on the completion page.
        webTrafficReady = false
        nonClosable = true
        // ensure correct behavior on back navigation
        loadingPage = true
        webTrafficHeaderPresenter.reset()
        destroyed = true
        resetPageState()

        // webTrafficObject must already be applied; the lateinit property throws if this runs
        // before any offer was parsed.
        webView.loadUrl(webTrafficObject.completionUrl)
    }

    fun processCompletionRequest() {
        // The completion post runs at most once at a time; repeated close requests while it is
        // active only log.
        if (completionJob == null || !completionJob!!.isActive) {
            completionJob = launch {
                // Without a viewing config the job ends with no post and no exit.
                val tokenizedEndpointResponse = viewingConfig ?: return@launch
                // If the post takes longer than 20 seconds, withTimeoutOrNull yields null and a
                // Failure with code 444 stands in for it, so the exit path still runs.
                val result = withTimeoutOrNull(TimeUnit.SECONDS.toMillis(20)) {
                    eventController.postOfferCompletion(
                        userId,
                        tokenizedEndpointResponse.rewardToken,
                        tokenizedEndpointResponse.token,
                        tokenizedEndpointResponse.viewingId
                    )
                } ?: RequestResult.Failure(444, "Timeout retrieving completion")
                handleCompletionResult(result)
            }
        } else {
            DraraTixLog.d("Currently processing the completion request")
        }
    }

    // Switches to the main thread, records the outcome and always exits with
    // COMPLETE_NO_THANK_YOU. On success, COMPLETED is recorded before PAYOUT_COMPLETE.
    suspend fun handleCompletionResult(result: RequestResult) {
        withContext(Dispatchers.Main) {
            when (result) {
                is RequestResult.Success -> {
                    isPayoutComplete = true
                    adProgressTracking.updateAdProgressState(AdProgressState.COMPLETED)
                    adProgressTracking.updateAdProgressState(AdProgressState.PAYOUT_COMPLETE)
                }
                is RequestResult.Failure -> {
                    // trimMargin strips the indentation and the bar from the second line, so a
                    // timeout reads "…RESULT CODE: 444 " on the first line and "and ERROR MSG:
                    // Timeout retrieving completion" on the second.
                    val errorMsg = ("Error handling ad completion with RESULT CODE: ${result.code} \n" +
                        "              |and ERROR MSG: ${result.message}").trimMargin()
                    clientErrorController.sendClientError(
                        ClientErrorType.HYPRErrorExitingAd,
                        errorMsg, 2
                    )
                    DraraTixLog.e(errorMsg)
                }
            }
            // We are going to dismiss, regardless of payout completion state.
            isAdComplete = true // Set the boolean to complete and dismiss without going to the thank you page
            exitAdExperience(AdClosedAction.COMPLETE_NO_THANK_YOU)
        }
    }

    // Launched on the controller's scope, this is the only reader of trampolineChannel shown here,
    // so catalog events are handled in order, one at a time.
    fun waitForTrampoline() {
        threadAssert.runningOnMainThread()
        DraraTixLog.d("Wait for trampoline")
        launch {
            // Handles every event until the channel is cancelled in onDestroy.
            for (event in trampolineChannel) {
                handleCatalogEvent(event)
            }
        }
    }

    fun startWebTrafficAd(
        completionUrl: String, trampoline: ViewingConfig,
        sdkConfig: String, impressionURLs: String
    ) {
        // An empty URL list or an empty reward token, viewing id or token is treated like a failed
        // catalog call.
        if (trampoline.urls.isEmpty() || trampoline.rewardToken.isEmpty() ||
            trampoline.viewingId.isEmpty() || trampoline.token.isEmpty()
        ) {
            DraraTixLog.e("Error with call to catalog frame for WebTraffic Ad with ad id: ${ad.id}")
            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorTypeWebTrafficEmptyResponse,
                "Error with call to catalog frame for WebTraffic Ad with ad id: ${ad.id}",
                3
            )
            showErrorDialog()
        } else {
            viewingConfig = trampoline
            // The web traffic has started, so the page-ready timeout no longer applies.
            cancelTimers()
            // The suffix begins with "&", so it is appended to the query string already on the
            // completion URL.
            thankYouUrl = "$completionUrl$CATALOG_SUCCESS_QUERY_STRING"
            sendImpressionPixels(impressionURLs)
            // The SDK config string goes down the same path as offer JSON from the page's
            // JavaScript bridge.
            startWebtraffic(sdkConfig)
        }
    }

    // Duration "0" is what marks the start of the viewing for this token and viewing id.
    fun sendWebTrafficVisit(token: String, viewingId: String) {
        threadAssert.runningOnMainThread()
        eventController.sendDurationUpdate(token, viewingId, "0")
    }

    fun sendImpressionPixels(impressionUrls: String) {
        threadAssert.runningOnMainThread()
        eventController.sendPixelTrackingEvents(impressionUrls)
    }

    @TargetApi(16)
    fun initViews() {
        threadAssert.runningOnMainThread()
        val inflater = activity.layoutInflater
        webTrafficLayout = inflater.inflate(
            R.layout.draratix_web_traffic,
            rootLayout,
            true
        ).findViewById(R.id.draratix_webtraffic)
        webTrafficContainer =
            webTrafficLayout.findViewById(R.id.webtraffic_container)
        webViewContainer =
            webTrafficLayout.findViewById(R.id.draratix_webview_container)
        webTrafficContainer.findViewById<View>(R.id.webview_stub).let {
            val params = it.layoutParams
            webTrafficContainer.removeView(it)
            webTrafficContainer.addView(webView, params)
        }

        setupFragments()
    }

    fun startWebTrafficOrThankYou() {
        // With skipProscenium the offer arrives through catalog events; otherwise the catalog
        // frame is posted with the default parameters built from catalogFrameParams.
        if (ad.skipProscenium) {
            waitForTrampoline()
        } else {
            loadPostedUrl(null)
        }
    }

    // Loads step urlIndex. An index past the last URL asserts and falls back to closing; an
    // invalid URL makes the ad closable, reports an error and stops there. Otherwise it shows the
    // selected page dot, starts a fresh tracker, loads the URL, shows the spinner and arms a load
    // timeout. After that timeout the step's JavaScript runs and the countdown starts even if the
    // page never finished.
    fun openWebPage(urlIndex: Int) {
        threadAssert.runningOnMainThread()
        DraraTixLog.d("Open Web Page: $urlIndex")
        if (urlIndex >= webTrafficObject.urls.size) {
            threadAssert.shouldNeverBeCalled("Webtraffic url index exceeded.")
            onCloseRequested()
            return
        }
        val url: String = webTrafficObject.urls[urlIndex].url
        // Marks the next onPageStarted as the step's own URL, so it is not sent to
        // startUrlIntent.
        pageStartedForWebTraffic = true
        if (!WebUtils.isValidUrl(url)) {
            setClosable(true)
            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorInvalidURL, "The webtraffic url $url is invalid",
                3
            )
            return
        }

        with(webTrafficHeaderPresenter as WebTrafficHeaderPresenter) {
            webTrafficHeaderView.setPageCountState(urlIndex, WebUtils.parseHexColor(headerUIModel.pageIndicatorSelectedColor))
        }

        // loadingPage marks this as a fresh step, so the next onPageFinished clears history. The
        // old load is stopped before a new tracker is made for this URL.
        loadingPage = true
        webView.stopLoading()
        resetPageState()
        pageTimeRecorderHandle = pageTimeRecorder.createTracker(url)
        (pageTimeRecorderHandle as PageTimeTracker?)?.let {
            it.loadingTracked = true
            it.switchRecorders(paused, it.loadingRecorder, it.loadingInBackgroundRecorder)
        }
        webView.loadUrl(url)
        webView.requestFocus()

        with(webTrafficHeaderPresenter as WebTrafficHeaderPresenter) {
            webTrafficHeaderView.hideCountDown()
            webTrafficHeaderView.hideFinishButton()
            webTrafficHeaderView.hideNextButton()
            headerUIModel.spinnerColor.let {
                if (it == null) {
                    webTrafficHeaderView.showProgressSpinner()
                } else {
                    webTrafficHeaderView.showProgressSpinner(WebUtils.parseHexColor(it))
                }
            }
        }

        if (ad.footer.hidden) {
            footerPresenter.setVisible(false)
        }
        pageLoadJob = launch {
            // For example, a maximum wait of 10 seconds gives a delay of 10 × 1000 = 10000 ms.
            delay(webTrafficObject.maximumPageLoadWaitTimeInSeconds * MILLIS_PER_SECOND)
            if (!isActive) return@launch
            DraraTixLog.d("webview maximum page load wait time hit")
            executeJavaScriptOnce()
            pageLoadJob = null
            // The tracker's loading time is closed with TIMED_OUT instead of LOADED, and on-page
            // recording begins.
            pageTimeRecorderHandle?.stop(Tracker.Reason.TIMED_OUT)
            (pageTimeRecorderHandle as PageTimeTracker?)?.let {
                it.onPageTracked = true
                it.switchRecorders(paused, it.onPageRecorder, it.onPageBackgroundRecorder)
            }
            if (!startCountDownTimer()) {
                DraraTixLog.v("Count down timer not started, a timer is already active")
            }
        }

        // Set after the timeout job is launched but before it can run, since that job first waits
        // for the full delay.
        countDownSeconds = webTrafficObject.minimumVisitTimeInSeconds
        eventController.sendWebTrafficVisit(url, webTrafficObject.viewingId)
    }

    // Returns false without starting anything when a countdown job exists and has not completed.
    // Each tick waits one second and then decrements. For example, a minimum visit of 3 shows
    // ":02" and ":01", and when the count reaches 0 the step buttons appear.
    fun startCountDownTimer(): Boolean {
        threadAssert.runningOnMainThread()
        if (countDownJob != null && !countDownJob!!.isCompleted) {
            return false
        }
        DraraTixLog.d("Starting count down timer")
        countDownJob = launch {
            while (countDownSeconds > 0) {
                // countDownTimerActive stays true when the job is cancelled on pause, which is how
                // onResume knows to restart it with the remaining seconds.
                countDownTimerActive = true
                delay(MILLIS_PER_SECOND)
                if (!isActive) {
                    break
                }
                countDownSeconds--
                if (countDownSeconds <= 0) {
                    DraraTixLog.d("CountDownTimer fired!")
                    showStepButtons()
                    countDownTimerActive = false
                } else {
                    updateCountDownText()
                }
            }
        }
        return true
    }

    fun cancelCountDownTimer() {
        threadAssert.runningOnMainThread()
        countDownJob?.cancel()
    }

    fun updateCountDownText() {
        threadAssert.runningOnMainThread()
        val sb = StringBuilder()
        // For 3725 seconds: seconds = 5, minutes = 3720 / 60 = 62, 62 % 60 = 2, and hours = (62 −
        // 2) / 60 = 1. That formats as "1:02:05"; 125 gives "2:05" and 45 gives ":45".
        val seconds = countDownSeconds.rem(SECONDS_PER_MINUTE)
        val minutes = countDownSeconds.minus(seconds).div(SECONDS_PER_MINUTE).rem(MINUTES_PER_HOUR)
        val hours = countDownSeconds.minus(seconds)
            .div(SECONDS_PER_MINUTE)
            .minus(minutes)
            .div(MINUTES_PER_HOUR)

        if (hours > 0)
            sb.append(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds))
        else if (minutes > 0)
            sb.append(String.format(Locale.US, "%d:%02d", minutes, seconds))
        else
            sb.append(String.format(Locale.US, ":%02d", seconds))

        webTrafficHeaderPresenter.updateCountDown(sb.toString())
    }

    // With three URLs, step index 2 is the last one and shows Finish; steps 0 and 1 show Next.
    // Either way the countdown and spinner are hidden first.
    fun showStepButtons() {
        threadAssert.runningOnMainThread()
        val presenter = webTrafficHeaderPresenter as WebTrafficHeaderPresenter
        if (webTrafficStepIndex == (webTrafficObject.urls.size - 1)) {
            with(presenter) {
                webTrafficHeaderView.hideCountDown()
                webTrafficHeaderView.hideNextButton()
                webTrafficHeaderView.hideProgressSpinner()

                webTrafficHeaderView.showFinishButton(
                    headerUIModel.finishButtonText,
                    WebUtils.parseHexColor(headerUIModel.finishButtonColor),
                    WebUtils.parseHexColor(headerUIModel.chevronColor),
                    headerUIModel.finishButtonMinHeight,
                    headerUIModel.finishButtonMinWidth
                )
            }
        } else {
            with(presenter) {
                webTrafficHeaderView.hideCountDown()
                webTrafficHeaderView.hideFinishButton()
                webTrafficHeaderView.hideProgressSpinner()

                webTrafficHeaderView.showNextButton(
                    headerUIModel.nextButtonText,
                    WebUtils.parseHexColor(headerUIModel.nextButtonColor),
                    WebUtils.parseHexColor(headerUIModel.chevronColor),
                    headerUIModel.nextButtonMinHeight,
                    headerUIModel.nextButtonMinWidth
                )
            }
        }
    }

    // Both the page-load timeout and onPageFinished call this, and pages can finish more than
    // once, so each step's onPageLoadJs is injected at most once.
    fun executeJavaScriptOnce() {
        threadAssert.runningOnMainThread()
        val steps = webTrafficObject.urls
        if (!javaScriptExecutedSteps.contains(webTrafficStepIndex)) {
            javaScriptExecutedSteps.add(webTrafficStepIndex)
            // Each script is run by loading it as a javascript: URL in the step's WebView.
            val jsList = steps[webTrafficStepIndex].onPageLoadJS
            DraraTixLog.d("Executing JavaScript")
            for (js in jsList) {
                webView.loadUrl("javascript:$js")
            }
        }
    }

    override fun didTapForward() {
        webView.goForward()
    }

    override fun didTapBack() {
        webView.goBack()
    }

    // Footer links open in the closeable overlay web view, not in the ad's main WebView.
    override fun didTapURL(url: String) {
        DraraTixLog.d("did tap url $url")
        closeableWebViewPresenter.showUrl(url)
    }

    // Before moving on, it stops the on-page recorders, reports the tracker and clears the handle.
    // countDownTimerActive is cleared so onResume does not restart the finished countdown.
    override fun onNextClicked() {
        if (countDownSeconds <= 0) {
            webTrafficStepIndex++
            countDownTimerActive = false
            (pageTimeRecorderHandle as PageTimeTracker?)?.let {
                it.onPageTracked = false
                it.onPageRecorder.stop()
                it.onPageBackgroundRecorder.stop()
            }
            (pageTimeRecorderHandle as PageTimeTracker?)?.report()
            pageTimeRecorderHandle = null
            openWebPage(webTrafficStepIndex)
        } else {
            threadAssert.shouldNeverBeCalled(
                "There is still $countDownSeconds in the webtraffic step."
            )
        }
    }

    // Hides every header control so nothing can be tapped twice, reports the last step's tracker,
    // and then takes the same close path as a configured close request.
    override fun onFinishClicked() {
        val presenter = webTrafficHeaderPresenter as WebTrafficHeaderPresenter
        presenter.webTrafficHeaderView.apply {
            hideCountDown()
            hideNextButton()
            hideProgressSpinner()
            hideFinishButton()
        }

        (pageTimeRecorderHandle as PageTimeTracker?)?.let {
            it.onPageTracked = false
            it.onPageRecorder.stop()
            it.onPageBackgroundRecorder.stop()
        }
        (pageTimeRecorderHandle as PageTimeTracker?)?.report()
        pageTimeRecorderHandle = null
        onCloseRequested()
    }

    override fun onCloseClicked() {
        launch {
            DraraTixLog.d("didTapClose")
            exitAdExperience(AdClosedAction.NATIVE_CLOSE_BUTTON)
        }
    }

    /** CloseableWebViewContract.ParentPresenter start **/
    override fun onWebViewShown() {
        webViewPresentationCustomEventController.onSharingPresented()
        webTrafficContainer.visibility = View.GONE
        webView.onPause()
    }

    override fun onWebViewHidden() {
        webViewPresentationCustomEventController.onSharingClosed()
        webTrafficContainer.visibility = View.VISIBLE
        webView.onResume()
    }
    /** CloseableWebViewContract.ParentPresenter end **/

    /**
     * Save state for config change.
     *
     * @param bundle bundle to hold data
     */
    override fun saveState(bundle: Bundle) {
        bundle.putBoolean(
            KEY_COMPLETE,
            isPayoutComplete
        )
        bundle.putString(
            KEY_PARAMS,
            recoveryPostParameters
        )
        bundle.putString(
            KEY_THANK_YOU,
            thankYouUrl
        )
    }

    /**
     * Set the orientation for this WebTraffic ad
     */
    fun setupOrientation() {
        threadAssert.runningOnMainThread()
        val allowedOrientation: Orientation = ad.allowedOrientation
        // Any orientation other than portrait or landscape leaves the activity's current setting
        // alone.
        when (allowedOrientation) {
            Orientation.PORTRAIT -> draraTixBaseViewControllerListener.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            Orientation.LANDSCAPE -> draraTixBaseViewControllerListener.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            else -> {
                // Noop
            }
        }
    }

    @SuppressLint("AddJavascriptInterface", "NewApi")
    fun setupWebView() {
        threadAssert.runningOnMainThread()
        webChromeClient = BaseWebChromeClient(this)
        webViewClient.pageListener = this
        webViewClient.requestInterceptor = this
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
        resetPageState()
        webView.background = ColorDrawable(Color.WHITE)
    }

    fun loadPostedUrl(parameters: String?) {
        val url =
            ad.catalogFrameUrl
        // Saved recovery parameters, when given, are posted as the body in place of the default
        // catalog query string; toByteArray encodes with UTF-8.
        val postData = (parameters ?: WebUtils.buildQueryString(catalogFrameParams)).toByteArray()
        webView.postUrl(url, postData)
    }

    /**
     * Clears the web view before showing the network error dialog.
     */
    override fun showErrorDialog() {
        DraraTixLog.d("Show network error dialog.")
        // Blanking the page first; onPageFinished ignores about:blank, so no countdown starts
        // behind the dialog.
        webView.loadUrl("about:blank")
        super.showErrorDialog()
    }

    /**
     * Android webkit onPageFinished callback
     *
     * @param url the URL of the page
     */
    override fun onPageFinished(url: String) {
        threadAssert.runningOnMainThread()
        DraraTixLog.d("setupWebView - onPageFinished for url - $url")
        pageLoadJob?.cancel()
        if (destroyed) {
            return
        }

        pageTimeRecorderHandle?.stop(Tracker.Reason.LOADED)
        (pageTimeRecorderHandle as PageTimeTracker?)?.let {
            it.onPageTracked = true
            it.switchRecorders(paused, it.onPageRecorder, it.onPageBackgroundRecorder)
        }
        // History is cleared only for the step's own load, so the footer back button cannot return
        // to a previous step; a load that was cancelled does not count.
        if (loadingPage && url != webView.cancelledUrl) {
            DraraTixLog.d("Clearing history for page loaded with url $url")
            webView.clearHistory()
            loadingPage = false
        }
        footerPresenter.enableBackwardNavigation(webView.canGoBack())
        footerPresenter.enableForwardNavigation(webView.canGoForward())
        // The countdown and step JavaScript are tied only to real content, never about:blank, and
        // only once an offer has been applied (not on a restored thank-you or catalog page).
        // While paused only the flag is set, so onResume starts the timer.
        if (url != "about:blank" && (webTrafficReady || ad.skipProscenium) && ::webTrafficObject.isInitialized) {
            if (!paused) {
                if (!startCountDownTimer()) {
                    DraraTixLog.v("Count down timer not started, a timer is already active ")
                }
                executeJavaScriptOnce()
            } else {
                countDownTimerActive = true
            }
        }
    }

    /**
     * Android webkit onReceivedError callback
     *
     * @param errorCode Integer to indicate the reason of the failure (non-http)
     * @param description Description of the error.
     * @param failingUrl The url that failed to load.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        DraraTixLog.e("onReceivedError called with description - $description for url - $failingUrl")
        // A load error marks the controller destroyed, so later onPageFinished calls return
        // early.
        destroyed = true
    }

    /**
     * Android webkit onPageStarted callback.  This will ensure only the start of the newly loaded
     * page starts a new activity if necessary.
     *
     * @param view    the webview
     * @param url     the url of the page
     * @param favicon the favicon of the page
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Every page start other than the first one after openWebPage, such as a link or a
        // redirect, is offered to startUrlIntent.
        DraraTixLog.d("onPageStarted for url: $url")
        if (pageStartedForWebTraffic) {
            DraraTixLog.d("onPageStarted called for web traffic url. startNewActivityIfApplicable() will not be called.")
        } else {
            WebUtils.startUrlIntent(baseContext, url)
        }
        pageStartedForWebTraffic = false
    }

    /**
     * Callback to ensure that the WebView is always in a non-loading state upon returning from an
     * external app intent.
     *
     * @param view current view
     */
    override fun onExternalAppLaunched(view: WebView) {
        // Resets the base loading flag, since the WebView may never report finishing a load that
        // was handed to another app.
        webViewLoading = false
    }

    /**
     * Executes the given JavaScript in the web view.
     * @param script the JavaScript code to be executed
     */
    override fun runScript(script: String) {
        webView.loadUrl("javascript:$script")
    }

    override fun pauseWebView() {
        webView.onPause()
    }

    override fun resumeWebView() {
        webView.onResume()
    }

    // While a popup window from the page is open, the close button is disabled and the main
    // WebView is paused; onWindowClosed restores both.
    override fun onWindowCreated() {
        DraraTixLog.d("onCreateWindowShown")
        (webTrafficHeaderPresenter as WebTrafficHeaderPresenter).webTrafficHeaderView.disableCloseButton()
        webView.onPause()
    }

    override fun onWindowClosed() {
        DraraTixLog.d("onCreateWindowRemoved")
        (webTrafficHeaderPresenter as WebTrafficHeaderPresenter).webTrafficHeaderView.enableCloseButton()
        webView.onResume()
    }

    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
        launch {
            DraraTixLog.d("startWebtraffic")
            webTrafficOfferJson = webTrafficJsonString
            omSessionHolder?.finishSession()
            // While paused the load is deferred; webTrafficOfferJson is already stored, so onResume
            // starts it later.
            if (!isClosing && !paused) {
                if (!webTrafficLoadDeferred.isActive && !webTrafficLoadDeferred.isCompleted) {
                    webTrafficLoadDeferred.start()
                }
            }
        }
    }

    /**
     * Plain http requests made while web traffic is running are handed to the base controller
     * on the main thread.
     */
    @SuppressLint("NewApi")
    override fun interceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Only logs plain http requests while a step is running; null is returned for every
        // request.
        if (webTrafficReady && request.url.scheme == "http") {
            launch(Dispatchers.Main) {
                DraraTixLog.d("http request while web traffic is running: ${request.url}")
            }
        }
        return null
    }

    override fun shouldOverrideUrl(view: WebView, url: String): Boolean {
        // URL overrides are decided entirely by WebUtils.handleUrlLoading.
        return WebUtils.handleUrlLoading(this, view, url)
    }

    companion object {
        /**
         * Bundle keys shared by saveState and initialize.
         */
        private const val KEY_PARAMS = "recovery_params"
        private const val KEY_COMPLETE = "payout_complete"
        private const val KEY_THANK_YOU = "thank_you_url"
        private const val MILLIS_PER_SECOND = 1000L
        private const val SECONDS_PER_MINUTE = 60
        private const val MINUTES_PER_HOUR = 60
        /**
         * Appended to the catalog completion URL in startWebTrafficAd to form thankYouUrl.
         */
        private const val CATALOG_SUCCESS_QUERY_STRING = "&do_completion=1&phase=thank_you&recovery=1"
    }
}
