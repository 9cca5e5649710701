/*
 * Presents an MRAID ad full screen and receives the page's MRAID commands as the
 * MraidEventListener that init registers on mraidBridge. The constructor passes most dependencies
 * to the base class. It keeps only the preload manager, the two bridges, the network client and
 * the presentation mode, and that mode picks one of two paths at interface setup, initial load and
 * destroy. Once the page is ready, JsBridge pushes the screen and view sizes, supported features,
 * state and viewability, and later layouts resend the sizes. Most commands run in a coroutine
 * through launch; calendar commands go through companion helpers that build an insert Intent.
 */
package com.draratix.android.sdk.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.ads.noop.OmSessionHolder
import app.ads.preload.MraidPreloadManager
import app.ads.preload.MraidPreloadView
import app.cache.store.DeviceUtils
import app.cache.store.DialogPresenter
import app.cache.store.ImageResult
import app.cache.store.MraidBridge
import app.cache.store.MraidEventListener
import app.cache.store.NetworkClient
import app.offer.model.CalendarEvent
import app.offer.model.MraidAdContent
import app.offer.model.RepeatRule
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.OfferRequest
import app.util.AdWebViewClient
import app.util.AdWebViewClient.WebUtils
import app.util.EventController
import app.util.ManagedWebView
import app.videoplayer.VideoPlayerFragment
import app.videoplayer.VideoPlayerFragmentFactory
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.NetworkConnectionMonitor
import webview.JsBridge
import webview.PlayerState

/**
 * A subclass of [DraraTixBaseFullScreenWebViewController] that shows an MRAID offer, in the
 * preloaded web view or in a fresh one as the activity chose, and handles its MRAID commands.
 */
internal class DraraTixMraidViewController(
    activity: AppCompatActivity,
    savedInstanceState: Bundle?,
    offer: MraidAdContent,
    viewControllerListener: DraraTixBaseViewController.ViewControllerListener,
    private val preloadManager: MraidPreloadManager,
    mraidWebView: ManagedWebView,
    private val mraidBridge: MraidBridge,
    adWebViewClient: AdWebViewClient,
    private val presentationMode: PresentationMode,
    clientErrorController: ClientErrorControllerIf,
    activityResultListener: ActivityResultListener,
    timeoutMillis: Long,
    catalogFrameParams: String,
    omSessionHolder: OmSessionHolder?,
    private val networkClient: NetworkClient,
    private val bridge: JsBridge,
    powerSaveModeListener: PowerSaveModeListener,
    adProgressTracking: OfferRequest,
    scope: CoroutineScope,
    assert: ThreadAssert,
    pageReadyTimer: EventController,
    webViewPresentationCustomEventController: PresentationEvents,
    networkConnectionMonitor: NetworkConnectionMonitor,
    dialogPresenter: DialogPresenter,
    networkController: NetworkController
) : DraraTixBaseFullScreenWebViewController(
    activity = activity,
    savedInstanceState = savedInstanceState,
    ad = offer,
    draraTixBaseViewControllerListener = viewControllerListener,
    webView = mraidWebView,
    webViewClient = adWebViewClient,
    clientErrorController = clientErrorController,
    activityResultListener = activityResultListener,
    loadingTimeoutMillis = timeoutMillis,
    catalogFrameParams = catalogFrameParams,
    omSessionHolder = omSessionHolder,
    powerSaveMode = powerSaveModeListener,
    adProgressTracking = adProgressTracking,
    scope = scope,
    assert = assert,
    pageReadyTimer = pageReadyTimer,
    webViewPresentationCustomEventController = webViewPresentationCustomEventController,
    networkConnectionMonitor = networkConnectionMonitor,
    internetConnectionDialog = dialogPresenter
), MraidEventListener {

    enum class PresentationMode {
        /**
         * The web view is cast to MraidPreloadView during interface setup and destroy, so in this
         * mode it must be one.
         */
        PRELOADED_DISPLAYED,
        NON_PRELOADED_DISPLAYED
    }

    // Registered in both modes, so commands reach this controller even when mraidBridge is not
    // added as an interface here.
    init {
        mraidBridge.setListener(this)
    }

    /**
     * A preloaded view already holds its bridges and page: it only starts forwarding its page
     * callbacks here. A fresh view gets both bridges before its first load.
     */
    override fun addAppJSInterface() {
        if (presentationMode == PresentationMode.PRELOADED_DISPLAYED) {
            (webView as MraidPreloadView).apply {
                markDisplayed()
                appJSInterface = this@DraraTixMraidViewController
            }
        } else {
            super.addAppJSInterface()
            // WebView exposes mraidBridge to the page's JavaScript as mraidJSInterface, after the
            // base class has added its own interface.
            webView.addJavascriptInterface(mraidBridge, "mraidJSInterface")
        }
    }

    override fun loadInitialPage() {
        // Skipping the base load leaves a preloaded view's page in place instead of loading it
        // again.
        if (presentationMode == PresentationMode.NON_PRELOADED_DISPLAYED) {
            super.loadInitialPage()
        }
    }

    /**
     * Once the page is ready it learns its size, what the device supports, its state and that it
     * is viewable.
     */
    override fun pageReady() {
        // The base handling runs first; the MRAID messages follow in a coroutine, in the order
        // size, supports, state, viewable.
        super.pageReady()
        launch {
            sendSizeAndPosition()
            // sms and tel are both true only when the device has the telephony feature.
            // storePicture and inlineVideo are always advertised, matching the storePicture and
            // playVideo handlers below.
            bridge.sendSupports(
                sms = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                tel = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                calendar = DeviceUtils.canInsertCalendarEvent(activity),
                storePicture = true,
                inlineVideo = true
            )
            bridge.sendStateChange(PlayerState.DEFAULT)
            bridge.sendViewableChange(true)
        }
    }

    override fun onGlobalLayout() {
        // Each layout pass resends the sizes, so a rotation or resize reaches the page.
        sendSizeAndPosition()
    }

    override fun onDestroy() {
        // A preloaded view goes back to the preload manager for destruction before the base
        // teardown runs; a fresh view is left to the base class.
        if (presentationMode == PresentationMode.PRELOADED_DISPLAYED) {
            preloadManager.destroyPreloadedWebView(webView as MraidPreloadView)
        }
        super.onDestroy()
    }

    private fun sendSizeAndPosition() {
        // Screen and web view sizes are both converted from pixels with pxToDp; before the view's
        // first layout its width and height are 0.
        val metrics = activity.resources.displayMetrics
        bridge.sendSizeAndPosition(
            WebUtils.pxToDp(metrics.widthPixels, activity),
            WebUtils.pxToDp(metrics.heightPixels, activity),
            WebUtils.pxToDp(webView.width, activity),
            WebUtils.pxToDp(webView.height, activity)
        )
    }

    // MRAID commands, called by the page through mraidJSInterface

    override fun close() {
        // Unlike the other commands, close isn't launched: closeAd runs directly on the thread the
        // bridge calls from.
        closeAd()
    }

    override fun open(url: String) {
        launch {
            // Like a click through: an external app when possible, else the in-app web view.
            if (!WebUtils.startUrlIntent(activity, url) && WebUtils.isValidUrl(url)) {
                // Reached only when no app took the URL and the URL is valid; an invalid URL that
                // no app handles is dropped.
                addNewClosableWebView()
                closableWebView?.loadClickThroughUrl(url)
            }
        }
    }

    // An exact lowercase "portrait" or "landscape" wins over allowOrientationChange. Any other
    // value gives UNSPECIFIED when changes are allowed, and otherwise
    // DeviceUtils.getScreenOrientation(activity); for example, (false, "none") takes that last
    // branch.
    override fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        launch {
            draraTixBaseViewControllerListener.setOrientation(
                when {
                    forceOrientation == "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    forceOrientation == "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    allowOrientationChange -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    else -> DeviceUtils.getScreenOrientation(activity)
                }
            )
        }
    }

    override fun playVideo(url: String) {
        launch {
            // The factory is set before the add, so the manager builds VideoPlayerFragment through
            // VideoPlayerFragmentFactory, which holds the url; commit runs the transaction
            // asynchronously.
            activity.supportFragmentManager.fragmentFactory = VideoPlayerFragmentFactory(url)
            activity.findViewById<View>(R.id.draratix_full_screen_video_container).visibility = View.VISIBLE
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.draratix_full_screen_video_container, VideoPlayerFragment::class.java, null)
                .commit()
        }
    }

    override fun useCustomClose(useCustomClose: Boolean) {
        // A creative with its own close button needs no native one.
        setClosable(!useCustomClose)
    }

    override fun createCalendarEvent(params: String) {
        launch {
            // CalendarEvent.parse returns the shared ImageResult type; a parse failure only logs
            // and starts no activity.
            when (val event = CalendarEvent.parse(params)) {
                is ImageResult.Success -> activity.startActivity(createCalendarIntent(event.value))
                is ImageResult.Failure -> DraraTixLog.e(event.message)
            }
        }
    }

    override fun storePicture(uri: String) {
        launch {
            // The download suspends inside the coroutine; success and failure are only logged, and
            // the page gets no answer either way.
            when (val result = networkClient.downloadPicture(uri)) {
                is ImageResult.Success -> DraraTixLog.d("Picture stored to ${result.value}")
                is ImageResult.Failure -> DraraTixLog.e(result.message)
            }
        }
    }

    companion object {
        /**
         * Index 0 is Sunday: a daysInWeek entry of 1 becomes MO, and an entry of 6 becomes SA.
         */
        private val DAYS = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")

        /**
         * The insert intent of the calendar app, filled from the event; dates are ISO 8601.
         */
        fun createCalendarIntent(event: CalendarEvent): Intent =
            Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event").apply {
                putExtra(CalendarContract.Events.TITLE, event.summary)
                putExtra(CalendarContract.Events.DESCRIPTION, event.description)
                putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
                // A start or end that is missing, or that no pattern of parseDate matches, leaves
                // that time out; the extra holds epoch milliseconds.
                event.start?.let { parseDate(it) }?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) }
                event.end?.let { parseDate(it) }?.let { putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it.time) }
                // Only the exact string "transparent" marks the time free; any other value, null
                // included, marks it busy.
                putExtra(
                    CalendarContract.Events.AVAILABILITY,
                    if (event.transparency == "transparent") CalendarContract.Events.AVAILABILITY_FREE
                    else CalendarContract.Events.AVAILABILITY_BUSY
                )
                event.recurrence?.let { putExtra(CalendarContract.Events.RRULE, toRRule(it)) }
            }

        /**
         * Builds an RRULE from the parts that are present, joined by semicolons. For example,
         * frequency "weekly", interval 2 and daysInWeek [1, 3] give
         * FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE. An interval of 0 or less and empty lists are left
         * out, and UNTIL is written in UTC. A rule with nothing set yields an empty string.
         */
        private fun toRRule(rule: RepeatRule): String = listOfNotNull(
            rule.frequency?.let { "FREQ=${it.uppercase(Locale.US)}" },
            "INTERVAL=${rule.interval}".takeIf { rule.interval > 0 },
            rule.expires?.let { parseDate(it) }?.let {
                "UNTIL=" + SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
            },
            rule.daysInWeek.takeIf { it.isNotEmpty() }?.joinToString(",", "BYDAY=") { DAYS[it.toInt()] },
            rule.daysInMonth.takeIf { it.isNotEmpty() }?.joinToString(",", "BYMONTHDAY="),
            rule.daysInYear.takeIf { it.isNotEmpty() }?.joinToString(",", "BYYEARDAY="),
            rule.monthsInYear.takeIf { it.isNotEmpty() }?.joinToString(",", "BYMONTH=")
        ).joinToString(";")

        /**
         * Tries the three patterns in order and returns the first that parses, else null. XXX
         * accepts offsets such as Z or +02:00, and a date alone is read in the default time zone.
         */
        private fun parseDate(date: String): Date? =
            listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd").firstNotNullOfOrNull {
                try {
                    SimpleDateFormat(it, Locale.US).parse(date)
                } catch (e: ParseException) {
                    null
                }
            }
    }
}
