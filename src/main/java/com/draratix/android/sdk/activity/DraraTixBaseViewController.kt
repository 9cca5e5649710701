/*
 * Runs a full-screen ad page inside an AppCompatActivity. setupLayout builds a black
 * RelativeLayout root and starts the page-ready timer, and addAppJSInterface attaches a JS bridge
 * to the ManagedWebView. Page JavaScript calls back through the WebPageCallbacks methods, which
 * mostly launch on the main-thread scope to update the isClosable, isAdComplete, isPayoutComplete
 * and isAdFinished flags and report progress to adProgressTracking. Those flags decide whether a
 * back press or closeAd finishes at once or first shows the cancellation dialog. finish sets
 * isClosing so that onStop or onDestroy delivers the result to activityResultListener exactly
 * once. initialize must run before onStart, onStop or rootLayout, because those read the lateinit
 * layout.
 */
package com.draratix.android.sdk.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.webview.dialog.AlertDialogContract
import app.webview.dialog.AlertDialogPresenter
import app.webview.dialog.InternetConnectionDialog
import app.webview.dialog.JsAlertDialogHolder
import app.webview.dialog.ViewControllerEventListener
import app.web.callbacks.JsBridge
import app.web.callbacks.WebPageCallbacks
import video.controls.ClosableNavWebView
import network.ActivityLifecycleListener
import network.NetworkConnectionMonitor
import app.offer.model.Alert
import app.offer.model.Offer
import app.offer.model.ViewingConfig
import app.ads.noop.OmSessionHolder
import app.ads.noop.OmSessionImpl
import app.ads.noop.OmSessionManagerImpl
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.OfferRequest
import app.cache.store.DetachableClickListener
import app.cache.store.DialogPresenter
import app.cache.store.ClientErrorType
import app.util.AdWebViewClient
import app.util.BaseWebChromeClient
import app.util.ErrorDialogOkCoroutine
import app.util.EventController
import app.util.ManagedWebView
import app.util.PageReadyTimeoutListener
import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * A base view controller for SDK presentations.
 *
 * handles Activity-related lifecycle functions, like onBackPressed, onCreate, and onDestroy
 */
internal abstract class DraraTixBaseViewController(
    internal val activity: AppCompatActivity,
    internal val draraTixBaseViewControllerListener: ViewControllerListener,
    private val activityResultListener: ActivityResultListener,
    timeoutMs: Long,
    internal val powerSaveMode: PowerSaveModeListener,
    internal val adProgressTracking: OfferRequest,
    internal val webView: ManagedWebView,
    internal val omSessionHolder: OmSessionHolder?,
    internal val baseAd: Offer,
    private val clientErrorController: ClientErrorControllerIf,
    private val pageReadyTimer: EventController,
    scope: CoroutineScope,
    val threadAssert: ThreadAssert,
    private val networkConnectionMonitor: NetworkConnectionMonitor,
    internal val webViewPresentationCustomEventController: PresentationEvents,
    private val internetConnectionDialog: DialogPresenter,
    private val createDraraTixWebViewWithClosableNavBar: (
        Activity,
        DraraTixBaseViewController,
        ManagedWebView,
        AdWebViewClient
    ) -> ClosableNavWebView = ClosableNavWebView.factory,
    parentJob: Job? = scope.coroutineContext[Job],
    private val job: Job = SupervisorJob(parentJob)
) : WebPageCallbacks,
    ViewTreeObserver.OnGlobalLayoutListener,
    LifecycleObserver,
    ViewControllerEventListener,
    InternetConnectionDialog,
    CoroutineScope,
    PageReadyTimeoutListener,
    EventController by pageReadyTimer,
    DialogPresenter by internetConnectionDialog,
    ActivityLifecycleListener {

    interface ViewControllerListener {

        /**
         * Called to lock the screen orientation.
         */
        fun setOrientation(orientation: Int)
    }

    /**
     * Called by addNewClosableWebView after a sharing window is attached, and by
     * removeClosableWebView after one is removed.
     */
    interface CreateWindowListener {
        /**
         * Called when a new [WebView] is created for sharing.
         */
        fun onWindowCreated()

        /**
         * Called when the new [WebView] used for sharing is closed.
         */
        fun onWindowClosed()
    }

    /**
     * The container that addNewClosableWebView adds the sharing window to and
     * removeClosableWebView removes it from; subclasses supply it.
     */
    abstract val adContainer: ViewGroup

    /**
     * The SupervisorJob is a child of the scope's Job, so cancelling that parent cancels every
     * launch here, while one failing child does not cancel its siblings; Dispatchers.Main makes
     * every launch touch views and flags on the UI thread.
     */
    override val coroutineContext: CoroutineContext = job +
        Dispatchers.Main +
        CoroutineName("DraraTixBaseViewController")

    /**
     * Both lateinit fields are assigned only in setupLayout; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var layout: RelativeLayout
    internal lateinit var adViewLayout: RelativeLayout.LayoutParams

    /**
     * Presents the dialogs requested through presentDialog; clearJSAlertDialog casts it back to
     * AlertDialogPresenter, so it must stay that concrete type.
     */
    internal val alertDialogContract: AlertDialogContract = AlertDialogPresenter(JsAlertDialogHolder(), this, this)
    /**
     * Set only by addNewClosableWebView and cleared only by removeClosableWebView; non-null means
     * a sharing window is attached.
     */
    internal var closableWebView: ClosableNavWebView? = null
        private set

    internal var webChromeClient: BaseWebChromeClient? = null

    /**
     * Set by payoutComplete; once true, onStart stops registering for connectivity changes and
     * notifyActivityResult also reports the reward.
     */
    internal var isPayoutComplete = false
    /**
     * Set by adDidComplete; it lets a back press exit, skips the cancellation dialog and is passed
     * to notifyAdDismissed.
     */
    internal var isAdComplete = false
    /**
     * onStop checks it so the result is delivered as soon as a finishing activity stops.
     */
    internal var isClosing = false // whether Activity.finish() has been called.
    /**
     * Starts from baseAd.showCloseButton and becomes true on timeout, completion, lost
     * connectivity, or a setClosable(true) call from the page.
     */
    internal var isClosable = baseAd.showCloseButton
    internal var recoveryPostParameters: String? = null
    /**
     * Holds the cancellation dialog from exitAdExperience; adDidComplete dismisses and clears it,
     * and onDestroy dismisses it.
     */
    var alertDialog: AlertDialog? = null
    /**
     * Set by onTimeout and adDidComplete; while true, exitAdExperience finishes without the
     * cancellation dialog.
     */
    internal var isAdFinished = false
    internal var pageLoadPending = false
    internal var pageLoadFailed = false
    internal var webViewLoading = false
    /**
     * Created lazily by addAppJSInterface; onDestroy clears its delegate and drops the reference.
     */
    private var jsBridge: JsBridge? = null

    /**
     * Guards notifyActivityResult so that the onStop call and the onDestroy call together report
     * only once.
     */
    private var isResultDelivered = false
    /**
     * Parsed from the page's trampoline string in setTrampoline.
     */
    internal var viewingConfig: ViewingConfig? = null
    var createWindowListener: CreateWindowListener? = null

    /**
     * A getter for the layout
     */
    internal val rootLayout: ViewGroup
        get() {
            threadAssert.runningOnMainThread()
            return layout
        }

    /**
     * A getter for the adViewLayout
     */
    internal val adViewLayoutParams: RelativeLayout.LayoutParams get() {
        threadAssert.runningOnMainThread()
        return adViewLayout
    }

    internal val baseContext: Context get() = activity.baseContext

    /**
     * Called when a draraTix ad has been loaded.
     */
    internal fun onPageReady(isLoaded: Boolean) {}

    /**
     * Clears the three page-load flags together, so no stale pending or failed state survives into
     * the next load.
     */
    internal fun resetPageState() {
        pageLoadPending = false
        pageLoadFailed = false
        webViewLoading = false
    }

    /**
     * Sets up the layout, then attaches the page's JS bridge before the first load.
     */
    @CallSuper
    internal open fun initialize() {
        // Android applies addJavascriptInterface only to pages loaded afterwards, so the bridge
        // must be attached here before the webView loads the offer.
        setupLayout()
        addAppJSInterface()
    }

    internal open fun saveState(bundle: Bundle) {}

    @CallSuper
    internal open fun cleanUp() {}

    /**
     * Precondition: the powerSaveMode implementation must also be a LifecycleObserver, or this
     * cast throws ClassCastException.
     */
    fun getLifecycleObserver(): LifecycleObserver = powerSaveMode as LifecycleObserver

    internal open fun onPermissionGranted(requestCode: Int) {}

    internal open fun onPermissionRejected(requestCode: Int) {}

    /**
     * Sets up the Activity layout
     * Should be called on main thread
     */
    @CallSuper
    internal open fun setupLayout() {
        threadAssert.runningOnMainThread()
        // The fixed id lets the root be found again, and the black background shows wherever the
        // ad does not cover the screen.
        layout = RelativeLayout(activity).apply {
            id = R.id.draratix_root_layout
            setBackgroundColor(Color.BLACK)
        }
        // Match-parent and centred params; addNewClosableWebView reuses them through
        // adViewLayoutParams so the sharing window fills the same area.
        adViewLayout = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }

        activity.setContentView(layout, adViewLayout)

        // offerInitiationTimeout is in seconds, so 30 becomes 30000 ms. If pageReady does not stop
        // the timer first, onTimeout fires.
        startTimer(baseAd.offerInitiationTimeout * 1000L, this)
    }

    /**
     * Checks in priority order: a visible sharing window handles back itself, then the ad page's
     * own history, then exit if closable or complete; otherwise the press is ignored.
     */
    internal open fun onBackPressed() {
        when {
            closableWebView?.visibility == View.VISIBLE -> {
                closableWebView?.onBackPressed(this)
            }
            webView.canGoBack() -> {
                webView.goBack()
            }
            isClosable || isAdComplete -> {
                // exitAdExperience suspends, so it runs in a coroutine on this controller's
                // main-thread scope.
                launch {
                    exitAdExperience(AdClosedAction.BACK_PRESSED)
                }
            }
            else -> {
                DraraTixLog.d("This ad is non-closable.")
            }
        }
    }

    @CallSuper
    internal open fun onPause() {
        webViewPresentationCustomEventController.onAppPaused()
    }

    @CallSuper
    internal open fun onResume() {
        webViewPresentationCustomEventController.onAppResumed()
    }

    internal open fun onCreate(bundle: Bundle) {}

    internal open fun onStart() {
        // After payout, connectivity changes no longer matter, so the listener is not registered.
        if (!isPayoutComplete) {
            networkConnectionMonitor.registerListener(this)
        }

        // A visible sharing window whose page is blank or has no URL has nothing to show, so it is
        // removed when the activity restarts.
        closableWebView?.let { navWebView ->
            if (navWebView.visibility == View.VISIBLE) {
                if (navWebView.webView?.url == "about:blank" ||
                    navWebView.webView?.url == null) {
                    removeClosableWebView(true)
                }
            }
        }

        // Added on every start and removed in onStop, which keeps the listener registrations
        // paired across restarts.
        layout.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    internal open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}


    @SuppressLint("NewApi")
    internal open fun onStop() {
        // Unregisters unconditionally, including when onStart skipped registration because payout
        // was complete.
        networkConnectionMonitor.unregisterListener(this)

        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // Delivers the result as soon as a finishing activity stops, without waiting for
        // onDestroy.
        if (isClosing) {
            notifyActivityResult()
        }
    }

    override fun onGlobalLayout() {}

    /**
     * Example: with payout and completion both true, it calls notifyAdRewarded, then
     * notifyAdDismissed(true) and sets the guard, so a later call from onDestroy does nothing.
     */
    internal fun notifyActivityResult() {
        if (!isResultDelivered) {
            if (isPayoutComplete) {
                activityResultListener.notifyAdRewarded()
            }
            activityResultListener.notifyAdDismissed(isAdComplete)
            isResultDelivered = true
        }
    }

    @CallSuper
    internal open fun onDestroy() {
        // Dismisses every dialog first, then delivers the result if onStop has not already done
        // so.
        alertDialog?.dismiss()
        dismissAll()
        notifyActivityResult()

        // Passing false, unlike the call from onStart.
        removeClosableWebView(false)

        // Detaching the delegate stops late JS calls on the bridge from reaching this controller.
        jsBridge?.setDelegate(null)
        jsBridge = null
        // Teardown waits one second on the main thread, then detaches and destroys the ad webView.
        launch {
            delay(1000)
            if (webView.parent != null) {
                // rootLayout asserts the main thread, which holds because this coroutine runs on
                // Dispatchers.Main.
                rootLayout.removeView(webView)
            }
            webView.destroy()
            // Runs last, so the teardown above completes before every coroutine of this
            // controller, this one included, is cancelled.
            job.cancelChildren()
        }
    }

    @CallSuper
    internal open fun finish() {
        threadAssert.runningOnMainThread()
        // Stopping the page-ready timer first keeps onTimeout from firing on a closing activity.
        cancelTimers()
        // Set before activity.finish so that the following onStop sees it and delivers the result.
        isClosing = true
        omSessionHolder?.finishSession()
        activity.finish()
    }

    /**
     * Used to handle view state change
     */
    internal open fun onViewStateChanged(viewState: Int) { }

    /**
     * Used to handle changes in view visibility state
     */
    internal open fun onViewVisibilityChanged(viewVisibility: Int) { }

    /**
     * Adds a new [ClosableNavWebView] onto the ad's view container. Returns true if one is added,
     * false if it already exists.
     */
    fun addNewClosableWebView(): Boolean =
        if (closableWebView == null) {
            // Each sharing window gets a fresh ManagedWebView using the offer's user agent and a
            // new AdWebViewClient, built by the injected factory (ClosableNavWebView.factory by
            // default).
            DraraTixLog.d("addNewClosableWebView")
            closableWebView = createDraraTixWebViewWithClosableNavBar(
                activity,
                this,
                ManagedWebView(activity, baseAd.userAgent),
                AdWebViewClient()
            )
            closableWebView?.id = R.id.draratix_webview_with_nav_bar
            // adViewLayoutParams asserts the main thread and requires that setupLayout has already
            // run.
            adContainer.addView(closableWebView, adViewLayoutParams)
            createWindowListener?.onWindowCreated()
            webViewPresentationCustomEventController.onSharingPresented()
            true
        } else {
            DraraTixLog.d("webViewWithClosableNavBar is not null for addNewClosableWebView")
            false
        }

    /**
     * Removes the [ClosableNavWebView] from the ad's view container.
     */
    open fun removeClosableWebView(resumeOffer: Boolean) {
        // Does nothing when no sharing window exists; the field is nulled last, so a later
        // addNewClosableWebView builds a new one.
        closableWebView?.let {
            DraraTixLog.d("removeNewClosableWebViewAndResumeOffer")

            webViewPresentationCustomEventController.onSharingClosed()
            it.visibility = View.GONE
            adContainer.removeView(closableWebView)
            it.destroy()

            createWindowListener?.onWindowClosed()

            closableWebView = null
        }
    }

    suspend fun exitAdExperience(action: AdClosedAction) {
        // Switches to Main so callers on any dispatcher can use it; every branch here touches
        // views or the activity.
        withContext(Dispatchers.Main) {
            DraraTixLog.d("exitAdExperience: $action")
            // The dialog appears only mid-ad, when one is configured and neither timeout nor
            // completion has set isAdFinished. Example: back pressed on a closable ad before
            // adDidComplete shows it, and after adDidComplete the ad finishes directly.
            if (!isAdComplete &&
                baseAd.cancellationDialog != null &&
                !isAdFinished
            ) {
                DraraTixLog.d("Displaying offerCancelAlertDialog")

                // Bound to the exit button; the continue button has no listener and only closes
                // the dialog.
                val onOkClick = DetachableClickListener { dialog, _ ->
                    if (alertDialog?.isShowing == true) {
                        dialog.dismiss()
                    }

                    // The click runs outside any coroutine, so it launches on this scope, and
                    // finish then runs on the main thread it asserts.
                    this@DraraTixBaseViewController.launch {
                        webViewPresentationCustomEventController.onAdClosed()
                        adProgressTracking
                            .updateAdClosedAction(AdClosedAction.CANCELLATION_DIALOG_OK)
                        finish()
                    }
                }

                val newAlertDialog = AlertDialog.Builder(activity)
                    .setMessage(baseAd.cancellationDialog!!.messageText)
                    .setNegativeButton(
                        baseAd.cancellationDialog!!.exitText,
                        onOkClick
                    )
                    .setPositiveButton(baseAd.cancellationDialog!!.continueText, null)
                    .setCancelable(true)
                    .setOnCancelListener { it.dismiss() }
                    .create()
                newAlertDialog.setCanceledOnTouchOutside(true)

                // When the activity is already finishing, the dialog is built but not shown, and
                // it is still attached and stored below.
                if (!activity.isFinishing) {
                    DraraTixLog.d("Displaying offerCancelAlertDialog")
                    newAlertDialog.show()
                } else {
                    DraraTixLog.d("Not displaying offerCancelAlertDialog because activity is finishing")
                }
                onOkClick.attach(newAlertDialog)
                alertDialog = newAlertDialog
            } else {
                DraraTixLog.d("Finishing ad experience without dialog")
                // JavaScript is turned off on the ad page before the close action is recorded and
                // the activity finishes.
                webView.settings.javaScriptEnabled = false
                adProgressTracking.updateAdClosedAction(action)
                webViewPresentationCustomEventController.onAdClosed()
                finish()
            }
        }
    }

    /**
     * Adds a JS Interface to the current [ManagedWebView]
     */
    internal open fun addAppJSInterface() {
        // Reuses an existing bridge, so repeated calls register the same instance under the same
        // name.
        if (jsBridge == null) {
            jsBridge = JsBridge(this)
        }
        DraraTixLog.d("AndroidOfferViewerJavascriptInterface addAppJSInterface")
        jsBridge?.let {
            // removeAppJSInterface removes by this exact name, so the two strings must stay equal.
            webView.addJavascriptInterface(it, "AndroidOfferViewerJavascriptInterface")
        }
    }

    /**
     * Removes a JS Interface from the current [ManagedWebView]
     */
    internal fun removeAppJSInterface() {
        DraraTixLog.d("AndroidOfferViewerJavascriptInterface removeAppJSInterface")
        webView.removeJavascriptInterface("AndroidOfferViewerJavascriptInterface")
    }

    @CallSuper
    override fun onTimeout() {
        // Reports that pageReady never arrived, then makes the ad closable and finished so that
        // back press exits without the cancellation dialog.
        clientErrorController.sendClientError(
            ClientErrorType.HYPRErrorTypeUnspecified,
            "Page load timeout. pageReady was not called.",
            3
        )
        isClosable = true
        isAdFinished = true
    }

    // JS callbacks

    @CallSuper
    override fun pageReady() {
        // Cancelling the timer here is what keeps onTimeout from firing once the page reports
        // ready.
        launch {
            DraraTixLog.d("pageReadyTimer")
            cancelTimers()
            onPageReady(true)

            powerSaveMode.notifyWebView(webView)
        }
    }

    @CallSuper
    override fun payoutComplete() {
        launch {
            DraraTixLog.d("payoutComplete")
            // Also stops future onStart calls from registering for connectivity changes.
            isPayoutComplete = true
            adProgressTracking.updateAdProgressState(AdProgressState.PAYOUT_COMPLETE)
        }
    }

    @CallSuper
    override fun adDidComplete() {
        launch {
            DraraTixLog.d("adCompleted")
            // Marks the ad complete, closable and finished, and drops any open cancellation dialog
            // so it cannot still trigger CANCELLATION_DIALOG_OK.
            isAdComplete = true
            isClosable = true
            isAdFinished = true
            alertDialog?.dismiss()
            alertDialog = null
            adProgressTracking.updateAdProgressState(AdProgressState.COMPLETED)
        }
    }

    @CallSuper
    override fun closeAd() {
        launch {
            exitAdExperience(AdClosedAction.CLOSE_AD)
        }
    }

    @CallSuper
    override fun setRecoveryPostParameters(params: String) {
        // Logged on the calling bridge thread; the assignment itself is posted to the main thread.
        DraraTixLog.d("setRecoveryPostParameters: $params")
        launch {
            recoveryPostParameters = params
        }
    }

    @CallSuper
    override fun setClosable(isClosable: Boolean) {
        DraraTixLog.d("setClosable $isClosable")
        launch {
            // The qualifier is needed because the parameter shadows the property of the same name.
            this@DraraTixBaseViewController.isClosable = isClosable
        }
    }

    @CallSuper
    override fun presentDialog(presentDialogJsonString: String) {
        launch {
            DraraTixLog.d("presentDialog")
            // Malformed JSON is logged and dropped, so no dialog appears.
            val dialog = try {
                Alert.parse(presentDialogJsonString)
            } catch (e: JSONException) {
                DraraTixLog.e(e.message)
                return@launch
            }
            if (!activity.isFinishing) {
                alertDialogContract.showDialog(activity, dialog)
            }
        }
    }

    @CallSuper
    override fun abort(context: String) {
        launch {
            DraraTixLog.d("abort($context)")
            // Only the context "presentDialog" records PRESENT_DIALOG_OK; any other string records
            // ABORT, and both cases finish.
            when(context) {
                "presentDialog" ->
                    adProgressTracking.updateAdClosedAction(AdClosedAction.PRESENT_DIALOG_OK)
                else ->
                    adProgressTracking.updateAdClosedAction(AdClosedAction.ABORT)
            }
            finish()
        }
    }

    override fun startWebtraffic(webTrafficJsonString: String) {
        // do nothing
    }

    @CallSuper
    override fun setTrampoline(trampoline: String) {
        DraraTixLog.d("setTrampoline called from AppJS")
        // Runs on the calling thread; startAdProgressTracking then posts the tracking call to the
        // main thread.
        viewingConfig = ViewingConfig.parse(trampoline).apply {
            startAdProgressTracking(viewingId)
        }
    }

    @CallSuper
    override fun startOMSession(sessionData: String) {
        launch {
            DraraTixLog.d("startOMSession")
            // Requires the holder to be an OmSessionManagerImpl; at most one ad session is kept,
            // and without a partner no session starts.
            omSessionHolder?.let { holder ->
                val manager = holder as OmSessionManagerImpl
                manager.threadAssert.runningOnMainThread()
                if (manager.adSession != null) {
                    DraraTixLog.d("Existing Ad Session already exists.")
                } else {
                    val partner = manager.partner
                    if (partner == null) {
                        DraraTixLog.d("OM Partner does not exist")
                    } else {
                        try {
                            // If the session data throws JSONException, adSession stays null, so a
                            // later call can try again.
                            manager.adSession = OmSessionImpl(partner, sessionData).apply { attachView(webView) }
                        } catch (e: JSONException) {
                            DraraTixLog.d("Error starting js om ad session - ${e.localizedMessage}")
                        }
                    }
                }
            }
        }
    }

    @CallSuper
    override fun endOMSession() {
        launch {
            DraraTixLog.d("endOMSession")
            // Safe to reach with no holder; finish also ends the session.
            omSessionHolder?.finishSession()
        }
    }

    /**
     * Runs only while this controller is registered as an observer on a Lifecycle; it reports
     * BACKGROUNDED on each pause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun sendBackgroundedProgressEvent() {
        launch {
            adProgressTracking.updateAdProgressState(AdProgressState.BACKGROUNDED)
        }
    }

    /**
     * The resume counterpart, reporting INPROGRESS each time the observed lifecycle resumes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun sendInProgressTrackingEvent() {
        launch {
            adProgressTracking.updateAdProgressState(AdProgressState.INPROGRESS)
        }
    }

    /**
     * Relies on the presenter and its view being the concrete types built in alertDialogContract,
     * and dismisses any JS dialog still open.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun clearJSAlertDialog() {
        ((alertDialogContract as AlertDialogPresenter).jsAlertDialogView as JsAlertDialogHolder).alertDialog?.dismiss()
    }

    fun startAdProgressTracking(viewingId: String) {
        launch {
            adProgressTracking.startAdProgressTracking(viewingId)
        }
    }

    /**
     * Losing connectivity makes the ad closable; regaining it does not reset isClosable.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (!isConnected) {
            DraraTixLog.d("No internet connection detected.")
            isClosable = true
        }
    }

    @CallSuper
    open fun showErrorDialog() {
        // Stops the page-ready timer so no timeout is reported while the error dialog is up.
        cancelTimers()
        // Whatever action the dialog triggers, ERROR_DIALOG_OK is recorded and the activity is
        // finished on the main thread.
        show(activity) {
            // The dialog callback runs outside any coroutine, so ErrorDialogOkCoroutine is
            // launched on this controller's scope with an explicit Main dispatcher.
            launch(Dispatchers.Main) {
                ErrorDialogOkCoroutine(this@DraraTixBaseViewController)()
            }
        }
    }

    /**
     * The explicit overrides forward to the same pageReadyTimer and internetConnectionDialog that
     * the class-level delegation uses.
     */
    override fun cancelTimers() = pageReadyTimer.cancelTimers()

    override fun startTimer(
        delay: Long,
        pageReadyTimeoutListener: PageReadyTimeoutListener
    ) = pageReadyTimer.startTimer(delay, pageReadyTimeoutListener)

    override fun dismissAll() = internetConnectionDialog.dismissAll()

    override fun isShowing(): Boolean = internetConnectionDialog.isShowing()

    override fun show(activity: Activity, onClickAction: () -> Unit) = internetConnectionDialog.show(activity, onClickAction)
}
