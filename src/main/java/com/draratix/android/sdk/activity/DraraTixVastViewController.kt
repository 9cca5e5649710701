/*
 * Plays a cached VAST video inside the activity's root layout, with a video controller, an
 * optional skip control and an optional learn-more button over a VideoView, plus a hidden WebView
 * for the catalog frame and the thank-you page. Construction reads the VAST data from the ad's
 * cache entity and registers a VAST tracker. initialize then either restores a saved payout state
 * into the WebView or loads the cached video file and plays it. Catalog frame events from the
 * trampoline channel supply the viewing config and thank-you URL that endVideo later loads.
 * pauseVideo and resumeVideo handle playback position, audio focus and the two polling coroutines
 * together, and playback, skip, click and volume events are reported to the tracking delegate.
 */
package com.draratix.android.sdk.activity

import a.c.a.a.a.d.g
import app.ads.preload.CacheApi
import app.ads.preload.CacheManager
import app.ads.preload.LoadCachedAssetLambda
import app.tracking.EventController
import app.tracking.OfferRequest
import app.tracking.EventReporter
import app.offer.model.Offer
import app.presentation.PresentationEvents
import app.webview.dialog.ViewControllerEventListener
import app.presentation.ActivityResultListener
import app.webview.tracking.MetricsSource
import app.ads.noop.NoOpAdListener
import app.ads.noop.OmSessionManagerImpl
import app.ads.noop.VolumeListener
import app.ads.noop.VolumeObserver
import app.vast.model.AdVerification
import app.vast.model.VastAd
import network.NetworkConnectionMonitor
import app.power.PowerSaveModeListener
import app.util.AudioFocusListener
import app.util.ManagedWebView
import app.util.PageReadyTimeoutListener
import app.util.BaseWebChromeClient
import app.util.ThankYouPageCoroutine
import app.util.VastMediaErrorListener
import app.util.VastWebViewClient
import app.util.VideoClickListener
import app.util.VideoCompletionListener
import app.util.VideoPreparedListener
import app.util.AdWebViewClient.WebUtils
import app.util.vastCloseCoroutine
import app.webview.tracking.CompositeTracker
import app.webview.tracking.TrackerListener
import app.ads.noop.OmSessionHolder
import app.cache.store.ClientErrorType
import app.cache.store.DeviceUtils
import app.webview.dialog.InternetConnectionDialog
import app.cache.store.DialogPresenter
import app.tracking2.TrackingEvent
import app.tracking2.VastTracker
import app.tracking2.ViewTimeTracker
import video.controls.LearnMoreButton
import video.controls.SkipController
import video.controls.VideoControllerView

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Class to handle showing a VAST ad. This shows a VideoView with its video controls and a
 * WebView that is used for the catalog frame and the thank you page.
 */
internal class DraraTixVastViewController(
    activity: AppCompatActivity,
    appContext: Context,
    private val savedState: Bundle?,
    private val ad: Offer,
    private val eventController: EventController,
    internal val cacheController: CacheApi,
    draraTixBaseViewControllerListener: DraraTixBaseViewController.ViewControllerListener,
    internal val clientErrorController: ClientErrorControllerIf,
    activityResultListener: ActivityResultListener,
    timeoutMillis: Long,
    @JvmField internal val trackingDelegate: TrackerListener,
    omSessionHolder: OmSessionHolder?,
    private val omCustomData: String,
    private val trampolineChannel: ReceiveChannel<TrackingEvent>,
    adProgressTracking: OfferRequest,
    private val networkController: NetworkController,
    powerSaveMode: PowerSaveModeListener,
    webView: ManagedWebView = ManagedWebView(appContext, ad.userAgent),
    pageReadyTimer: app.util.EventController,
    scope: CoroutineScope,
    assert: ThreadAssert,
    internetConnectionDialog: DialogPresenter,
    webViewPresentationCustomEventController: PresentationEvents,
    networkConnectionMonitor: NetworkConnectionMonitor
) : DraraTixBaseViewController(
    activity,
    draraTixBaseViewControllerListener,
    activityResultListener,
    timeoutMillis,
    powerSaveMode,
    adProgressTracking,
    webView,
    omSessionHolder,
    ad,
    clientErrorController,
    pageReadyTimer,
    scope,
    assert,
    networkConnectionMonitor = networkConnectionMonitor,
    webViewPresentationCustomEventController = webViewPresentationCustomEventController,
    internetConnectionDialog = internetConnectionDialog
), VolumeListener {

    // Assigned only in playVideo; onDestroy, pauseVideo and closeVastPlayer check isInitialized
    // before touching it.
    lateinit var videoView: VideoView

    // Stays null unless the VAST ad is skippable, so every use goes through a safe call.
    var skipController: SkipController? = null

    // Created only when the VAST ad has a click-through URL.
    private var learnMoreButton: LearnMoreButton? = null
    lateinit var draraTixVideoController: VideoControllerView
    private lateinit var audioManager: AudioManager
    private lateinit var audioFocusListener: OnAudioFocusChangeListener
    internal val adId: String
    // Filled from a TrampolineReceived event or from saved state. endVideo loads it into the
    // WebView when present; when it is null, endVideo exits the ad instead.
    private var thankYouUrl: String? = null
    internal val adCacheEntity: AdCacheEntity
    private var clickThroughUrl: String? = null
    private var videoFilePath: String? = null
    var viewingId: String? = null
    // Playback position in milliseconds, saved by pauseVideo only when the player reports a
    // position above zero. resumeVideo seeks back to it when the player has restarted from zero.
    var seekPosition: Int = 0
    // Once true, pauseVideo, resumeVideo, onGlobalLayout and the learn-more click leave the video
    // alone. The skip click sets it before calling endVideo.
    @JvmField internal var adEnded: Boolean = false
    private var videoProgressJob: Job? = null
    private var controlsJob: Job? = null
    private var thankYouPageJob: Job? = null
    // Makes cleanUp run its body at most once.
    private var destroyed: Boolean = false

    // An empty list makes startOpenMeasurementSession return without starting a session or
    // registering a volume observer.
    private var adVerifications: List<AdVerification> = mutableListOf()
    lateinit var audioVolumeObserver: VolumeObserver
    private lateinit var vastAd: VastAd
    // When true, onResume restarts the video (if no closable web view is shown) and onGlobalLayout
    // recomputes the control layouts.
    @JvmField internal var resumePending: Boolean = false

    // Runs on the main thread. If the cache entity has no VAST ad, vastAd stays uninitialized and
    // initialize later reports an error and closes the ad.
    init {
        assert.runningOnMainThread()
        adId = ad.id
        // The cast requires the cache controller to be a CacheManager; any other CacheApi
        // implementation throws a ClassCastException here.
        adCacheEntity = (cacheController as CacheManager).getOrCreateAdCacheEntity(ad.id)
        adCacheEntity.hyprVastAd?.let { hyprVastAd ->
            vastAd = hyprVastAd
            (trackingDelegate as CompositeTracker).addTracker(VastTracker(vastAd, networkController, assert))
            clickThroughUrl = vastAd.clickThroughUrl
            adVerifications = vastAd.adVerifications
        }
    }

    /**
     * Sets up the web view and audio focus, then either restores the saved state
     * or starts loading the cached vast video.
     */
    override fun initialize() {
        // Base setup runs first because the steps below add views to rootLayout and use
        // adViewLayoutParams.
        super.initialize()

        threadAssert.runningOnMainThread()

        webView.tag = WebView::class.java.simpleName
        webView.id = R.id.draratix_primary_web_view
        // Script, DOM storage and window opening are enabled so the catalog frame and thank-you
        // pages can run their own scripts and open new windows.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.setBackgroundColor(Color.BLACK)


        // The chrome client is also kept in the webChromeClient property so other code can reach
        // the same instance.
        webView.webChromeClient = BaseWebChromeClient(this).also { webChromeClient = it }
        webView.webViewClient = VastWebViewClient(this)
        rootLayout.addView(webView, adViewLayoutParams)
        // The WebView is hidden until a thank-you page or a restored payout page is loaded into
        // it.
        webView.visibility = View.GONE

        audioManager =
            activity.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        threadAssert.runningOnMainThread()
        // Must be created before any setAudioFocus call, because both the request and the abandon
        // pass this same listener.
        audioFocusListener = AudioFocusListener(this@DraraTixVastViewController)

        // Without VAST data nothing can be played, so the error is reported and the ad closes with
        // an unknown close action.
        if (!::vastAd.isInitialized) {
            val message = "Ad state is not valid. The operation could not be completed."
            DraraTixLog.e(message)
            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorTypeVastPlayerError,
                message,
                4
            )
            // exitAdExperience is run inside a coroutine launched on this controller, and
            // isClosing is set first so resumeVideo ignores later resume calls.
            launch {
                isClosing = true
                exitAdExperience(AdClosedAction.UNKNOWN)
            }
            return
        } else {
            // A saved bundle means the activity was recreated. The video is never restarted: a
            // completed payout restores a web page, and anything else closes the ad.
            savedState?.let {
                isPayoutComplete = it.getBoolean("payout_complete")
                thankYouUrl = it.getString("thank_you_url")
                viewingId = it.getString("viewing_id")
                recoveryPostParameters = it.getString("recovery_param")

                if (isPayoutComplete) {
                    webView.visibility = View.VISIBLE
                    // The order of choice is: POST the recovery parameters to the catalog frame
                    // URL when both exist; otherwise load the saved thank-you URL; otherwise
                    // report an error and close. For example, recovery parameters with no catalog
                    // frame URL fall through to the thank-you URL.
                    recoveryPostParameters?.takeIf { ad.catalogFrameUrl != null }?.let { recoveryParam ->
                        webView.postUrl(
                            ad.catalogFrameUrl!!,
                            recoveryParam.toByteArray()
                        )
                    } ?: thankYouUrl?.let { thankYouUrl ->
                        webView.loadUrl(thankYouUrl)
                    } ?: run {
                        clientErrorController.sendClientError(
                            ClientErrorType.HYPRErrorTypeSDKInternalError,
                            "thank_you_url cannot be null, when payout is complete.",
                            4
                        )
                        launch {
                            isClosing = true
                            exitAdExperience(AdClosedAction.COMPLETE_NO_THANK_YOU)
                        }
                    }
                } else {
                    launch {
                        isClosing = true
                        exitAdExperience(AdClosedAction.UNKNOWN)
                    }
                }
                // A restored controller returns here, so it neither consumes the trampoline
                // channel nor plays the video.
                return
            }

            // Forward trampoline channel contents only after saved instance state has been handled.
            if (thankYouUrl == null) {
                launch {
                    // consumeEach handles each event in arrival order until the channel is
                    // cancelled, which onDestroy does.
                    trampolineChannel.consumeEach { handleCatalogFrameEvent(it) }
                }
            }
            // savedState was not initialized, meaning it was a clean startup
            launch {
                val cacheManager = (cacheController as CacheManager)
                val assetUrl = adCacheEntity.mediaAssetURL!!
                // The cached file path is resolved on the cache manager's coroutine context. The
                // result is then handled back in this coroutine, where it can touch the views.
                val filePath = withContext(cacheManager.coroutineContext) {
                    LoadCachedAssetLambda(cacheManager, assetUrl, activity).invoke()
                }
                // A null path means the cache entry claimed the file existed but it could not be
                // loaded. The asset is removed and marked incomplete, an error is reported, and
                // the ad closes.
                filePath?.run {
                    playVideo(this)
                } ?: run {
                    val message =
                        "Video does not exist, even though assetCacheEntity is stating it is completed."
                    DraraTixLog.e(message)
                    cacheManager.removeAssetByUrl(assetUrl)
                    cacheManager.markAssetIncomplete(assetUrl)
                    clientErrorController.sendClientError(
                        ClientErrorType.HYPRErrorTypeVastPlayerError,
                        message,
                        4
                    )
                    isClosing = true
                    trackingDelegate.onError()
                    exitAdExperience(AdClosedAction.VAST_VIDEO_DOES_NOT_EXIST)
                }
            }
            return
        }
    }

    // The keys match the ones read back in initialize. The video position is not saved, which is
    // why a restored session never resumes playback.
    override fun saveState(bundle: Bundle) {
        bundle.putBoolean("payout_complete", isPayoutComplete)
        bundle.putString("thank_you_url", thankYouUrl)
        bundle.putString("recovery_param", recoveryPostParameters)
        bundle.putString("viewing_id", viewingId)
    }

    override val adContainer: ViewGroup get() {
        return rootLayout
    }

    // The video is paused before the WebView and the base class, so the seek position is recorded
    // while the player still holds it.
    override fun onPause() {
        pauseVideo()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes only when no closable web view, such as an opened click-through page,
        // is covering the video.
        if (closableWebView == null && resumePending) {
            resumeVideo()
        }
        webView.onResume()
    }

    override fun onDestroy() {
        // Audio focus is released first. The volume observer exists only if
        // startOpenMeasurementSession registered it, hence the isInitialized check.
        setAudioFocus(false)
        if (::audioVolumeObserver.isInitialized) {
            activity.contentResolver.unregisterContentObserver(audioVolumeObserver)
        }

        if (::videoView.isInitialized) {
            videoView.stopPlayback()
            // Clearing the player and click listeners keeps late media callbacks from reaching
            // this controller after it is destroyed.
            videoView.setOnClickListener(null)
            videoView.setOnErrorListener(null)
            videoView.setOnCompletionListener(null)
            videoView.setOnPreparedListener(null)
        }
        thankYouPageJob?.cancel()
        // Cancelling the channel ends the consumeEach loop started in initialize.
        trampolineChannel.cancel()
        super.onDestroy()
    }

    override fun removeClosableWebView(closeResumesContext: Boolean) {
        DraraTixLog.d("Removing WebView with closable nav bar.")
        super.removeClosableWebView(closeResumesContext)
        // Only closes that return to the ad resume the video. Any exception while resuming marks
        // the ad as closing, reports an error and exits.
        if (closeResumesContext) {
            try {
                resumeVideo()
            } catch (exception: Exception) {
                isClosing = true
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeVastPlayerError,
                    "There was an error resuming the video for ad id: $adId",
                    3
                )
                launch {
                    exitAdExperience(AdClosedAction.UNKNOWN)
                }
            }
        }
    }

    // Margins depend on screen orientation, so the layout params are rebuilt after each layout
    // pass while the video is still running.
    override fun onGlobalLayout() {
        if (!adEnded && resumePending) {
            learnMoreButton?.layoutParams = createLearnMoreLayoutParams()
            skipController?.layoutParams = createSkipLayoutParams()
            draraTixVideoController.layoutParams = VideoControllerView.createLayoutParams(activity)
        }
    }

    /**
     * Creates a new video view and plays the video stored at [filePath].
     *
     * @param filePath – The location of the cached VAST video
     */
    fun playVideo(filePath: String) {
        threadAssert.runningOnMainThread()

        threadAssert.runningOnMainThread()
        // The VideoView is built on the application context. Its click listener is set on
        // rootLayout, so a tap anywhere on the ad reaches VideoClickListener.
        videoView = VideoView(activity.applicationContext).apply {
            tag = VideoView::class.java.simpleName
            id = R.id.draratix_video_view
            setOnPreparedListener(VideoPreparedListener(this@DraraTixVastViewController, this))
            setOnCompletionListener(VideoCompletionListener(this@DraraTixVastViewController))
            rootLayout.setOnClickListener(VideoClickListener(this@DraraTixVastViewController, this))
            setOnErrorListener(VastMediaErrorListener(this@DraraTixVastViewController))
        }
        videoView.requestFocus()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, AUDIOFOCUS_NONE stops the VideoView from requesting audio focus
            // itself; setAudioFocus manages focus instead.
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        }

        // The controls are created and added to rootLayout before the VideoView, which the later
        // insertion at index 0 relies on.
        setupVideoControls()

        videoView.visibility = View.VISIBLE
        videoView.bringToFront()

        draraTixVideoController.bringToFront()
        skipController?.bringToFront()
        learnMoreButton?.bringToFront()

        // Index 0 puts the VideoView at the bottom of the z-order, beneath the WebView and the
        // controls added earlier.
        rootLayout.addView(videoView, 0, adViewLayoutParams)

        this.videoFilePath = filePath
        // Setting the path starts preparation; the prepared listener set above takes over when the
        // player is ready.
        videoView.setVideoPath(this.videoFilePath)
    }

    /**
     * Pause the video when a viewer is trying
     * to exit the app. Keep track of the video
     * seek location so we can resume seamlessly
     * when they return.
     */
    fun pauseVideo() {
        threadAssert.runningOnMainThread()
        // The polling jobs are stopped even when no VideoView exists yet, so no coroutine reads an
        // uninitialized view.
        stopVideoJobs()

        if (!::videoView.isInitialized) {
            DraraTixLog.e("VideoView has not been initialized when moving to the onPause state.")
            return
        }
        if (!adEnded) {
            setAudioFocus(false)
            // Example: pausing at 12000 ms stores 12000. A reset player reporting 0 leaves the
            // earlier value in place.
            if (videoView.currentPosition > 0) {
                DraraTixLog.d("Pausing video at postition ${videoView.currentPosition}")
                seekPosition = videoView.currentPosition
            }
            videoView.pause()
            trackingDelegate.onPaused()
        }
    }

    /**
     * Resume the video, set the seek location to what it
     * was when we left the app.
     */
    fun resumeVideo() {
        DraraTixLog.d("resumeVideo")
        threadAssert.runningOnMainThread()
        // Nothing resumes once the ad is closing. videoView is read directly, so this must run
        // after playVideo; removeClosableWebView catches any exception thrown here.
        if (isClosing) {
            return
        }
        if (!adEnded && !videoView.isPlaying) {
            videoView.visibility = View.VISIBLE
            startVideoJobs()
            // If we have a seek position, the seek completed listener starts the video.
            // Otherwise we go ahead and start it right away.
            if (seekPosition != 0 && videoView.currentPosition <= 0) {
                videoView.setOnPreparedListener { mp ->
                    DraraTixLog.d("Video prepared.  Setting seek location to $seekPosition")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // SEEK_CLOSEST, available from API 26, seeks to the exact frame rather
                        // than the nearest key frame.
                        mp.seekTo(seekPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
                    } else {
                        videoView.seekTo(seekPosition)
                    }
                    mp.setOnSeekCompleteListener { player ->
                        DraraTixLog.d("Seek completed.  Resuming video to position ${videoView.currentPosition}.")
                        player.start()
                    }
                }
            } else {
                DraraTixLog.d("Resuming video at position ${videoView.currentPosition}.")
                videoView.start()
            }
            // Controls start hidden after a resume; a tap on the layout shows them through
            // toggleVideoControlsVisibility.
            draraTixVideoController.visibility = View.INVISIBLE
            skipController?.visibility = View.INVISIBLE
            // onResumed is reported only when an earlier pause recorded a position, so the first
            // start is not counted as a resume.
            if (seekPosition > 0) {
                trackingDelegate.onResumed()
            }
            setAudioFocus(true)
        }
    }

    /**
     * Create the video controls views for the vast player
     */
    fun setupVideoControls() {
        threadAssert.runningOnMainThread()
        // The controller's close button is shown according to isClosable, and it exits with an
        // unknown close action.
        draraTixVideoController = VideoControllerView(activity.applicationContext, isClosable).apply {
            setCloseButtonOnClickListener {
                launch {
                    exitAdExperience(AdClosedAction.UNKNOWN)
                }
            }
            visibility = View.INVISIBLE
        }

        rootLayout.addView(draraTixVideoController, VideoControllerView.createLayoutParams(activity))

        if (vastAd.isSkippable) {
            // The skip offset is converted to Int before it is passed to SkipController.
            skipController = SkipController(activity, vastAd.linear.skipOffset.toInt(), threadAssert).apply {
                setSkipControllerListener(object : SkipController.SkipControllerListener {
                    override fun onSkipOffsetReached() {
                    }

                    override fun onSkipControllerShown() {
                    }

                    override fun onSkipControllerHidden() {
                    }
                })

                // Skipping reports onSkipped, then ends the video with false, so onPlayed is never
                // reported for a skipped ad.
                setOnClickListener {
                    trackingDelegate.onSkipped()
                    adEnded = true
                    endVideo(false)
                }
                rootLayout.addView(this@apply, createSkipLayoutParams())
                // Registered as a friendly obstruction with the open measurement session holder,
                // labelled as skip controls.
                omSessionHolder?.addFriendlyObstruction(this@apply, g.VIDEO_CONTROLS, "Skip Controls")
            }
        }

        clickThroughUrl?.let { url ->
            learnMoreButton = LearnMoreButton(
                activity,
                threadAssert
            ).apply {
                setOnClickListener {
                    // After the video ends, learn-more clicks do nothing.
                    if (adEnded) return@setOnClickListener

                    // The controls are hidden and the video paused before leaving, so the seek
                    // position is kept for when the closable web view closes.
                    draraTixVideoController.visibility = View.INVISIBLE
                    skipController?.applyVisibility(View.INVISIBLE)
                    pauseVideo()
                    videoView.visibility = View.GONE
                    // An external intent is tried first. If that fails and the URL is valid, the
                    // page opens in an in-app closable web view; otherwise nothing opens, but the
                    // click is still reported.
                    if (!WebUtils.startUrlIntent(activity, url) && WebUtils.isValidUrl(url)) {
                        addNewClosableWebView()
                        closableWebView?.loadClickThroughUrl(url)
                    }

                    // Reports the click through as a sharing event
                    val eventControllerImpl = eventController as EventReporter
                    threadAssert.runningOnMainThread()
                    // The click is sent as a CTA sharing event. viewing_id is left out until a
                    // viewing config has been received.
                    val jsonObject = JSONObject()
                    try {
                        viewingId?.let { jsonObject.put("viewing_id", it) }
                        jsonObject.put("bypass_redirect", "0")
                        jsonObject.put("sharing_category", "cta")
                        // The sharing event is sent in the event controller's own coroutine scope,
                        // so the click handler does not wait for it.
                        eventControllerImpl.launch {
                            eventControllerImpl.sendSharingEvent(jsonObject)
                        }
                    } catch (exception: JSONException) {
                        threadAssert.shouldNeverBeCalled(exception.message)
                    } catch (exception: IllegalArgumentException) {
                        DraraTixLog.e("Error sending sharing tracking: ${exception.message}")
                    }
                    trackingDelegate.onClick()
                }
                rootLayout.addView(this@apply, createLearnMoreLayoutParams())
                // Stays hidden until a viewing config arrives; handleCatalogFrameEvent then makes
                // it visible.
                visibility = if (viewingConfig == null) View.INVISIBLE else View.VISIBLE
                omSessionHolder?.addFriendlyObstruction(this@apply, g.OTHER, "Learn more button")
            }
        }
    }

    /**
     * Toggles the visibility of the video controls and the skip controller
     */
    fun toggleVideoControlsVisibility() {
        threadAssert.runningOnMainThread()
        // The skip control follows the controller's visibility. The learn-more button is not
        // toggled here.
        if (draraTixVideoController.visibility == View.INVISIBLE) {
            draraTixVideoController.visibility = View.VISIBLE
            skipController?.visibility = View.VISIBLE
        } else {
            draraTixVideoController.visibility = View.INVISIBLE
            skipController?.visibility = View.INVISIBLE
        }
    }

    override fun cleanUp() {
        threadAssert.runningOnMainThread()
        // Guarded by destroyed, so repeated calls blank the page, report onStopped and finish the
        // session only once.
        if (destroyed) {
            return
        }
        destroyed = true
        webView.loadUrl("about:blank")
        trackingDelegate.onStopped()
        // The viewing ID is handed back through the activity's intent extras under a fixed key.
        activity.intent.putExtra("draratix_viewing_id_key", viewingId)
        omSessionHolder?.finishSession()
        super.cleanUp()
    }

    /**
     * Handles cleaning up the ui of the vast player and closing the view
     */
    fun closeVastPlayer() {
        threadAssert.runningOnMainThread()
        // Returns without changes when the activity is already finishing, so teardown is not
        // repeated.
        if (activity.isFinishing) {
            return
        }

        webView.loadUrl("about:blank")

        if (::videoView.isInitialized) {
            if (videoView.isPlaying) {
                videoView.stopPlayback()
            }
        }

        finish()
    }

    /**
     * Handles receiving catalog frame messages
     */
    private fun handleCatalogFrameEvent(event: TrackingEvent) {
        when (event) {
            is TrackingEvent.TrampolineError -> {
                DraraTixLog.e("Error with call to catalog frame for vast with ad id: ${ad.id}")
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorExitingAd,
                    "Error with call to catalog frame for vast.",
                    3
                )
                closeVastPlayer()
            }

            is TrackingEvent.TrampolineReceived -> {
                viewingConfig = event.viewingConfig
                thankYouUrl = event.completionUrl
                viewingId = event.viewingConfig.viewingId

                (trackingDelegate as CompositeTracker).addTracker(
                    ViewTimeTracker(eventController, event.viewingConfig.probability, event.viewingConfig.token, event.viewingConfig.viewingId, threadAssert)
                )
                startAdProgressTracking(event.viewingConfig.viewingId)
                learnMoreButton?.visibility = View.VISIBLE
            }
        }
    }

    fun startOpenMeasurementSession() {
        // No session is started without a session holder or without at least one ad verification.
        if (omSessionHolder == null ||
            adVerifications.isEmpty()
        ) {
            return
        }

        // videoView is passed to the session, so this must run after playVideo has created it.
        val sessionStarted = omSessionHolder!!.startSession(
            videoView,
            vastAd,
            omCustomData
        )

        val audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The volume observer is registered even when the session fails to start; onDestroy
        // unregisters it because it then exists.
        audioVolumeObserver = VolumeObserver(Handler(), audioManager, this, audioVolume)

        activity.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, audioVolumeObserver)

        // When the session could not start, the verification-not-executed URLs are sent as a
        // fallback and no tracker is added.
        if (!sessionStarted) {
            sendVastTrackingUrls()
            return
        }

        val duration = videoView.duration.toFloat()
        // Volume is normalized to a fraction of the stream maximum; for example, 7 of 15 gives
        // about 0.47.
        val volume = audioVolume.toFloat() / audioVolumeObserver.maxVolume
        val adListener: MetricsSource =
            (omSessionHolder as OmSessionManagerImpl).adSession?.createTracker(duration, volume)
                ?: NoOpAdListener()

        (trackingDelegate as CompositeTracker).addTracker(adListener)
    }

    /**
     * This is a backup in order to send urls to the backend when
     * the Open Measurement session could not be started.
     */
    fun sendVastTrackingUrls() {
        // Each URL is requested in turn in one coroutine. A failed response is only logged, and
        // the loop goes on to the next URL.
        val urls = vastAd.verificationNotExecutedUrls
        launch {
            urls.forEach { url ->
                val response = networkController.getRequest(url)
                if (!response.isResponseCodeSuccessful()) {
                    DraraTixLog.e("Error sending vast tracking for url $url")
                }
            }
        }
    }

    /**
     * Request/abandon audio focus. This is mainly used to pause the video playback if some other media
     * plays on the device.
     * @param requestFocus – true if requesting audio focus, false if abandoning
     */
    fun setAudioFocus(requestFocus: Boolean) {
        threadAssert.runningOnMainThread()
        DraraTixLog.d("Monitoring audio focus change $requestFocus")

        // Focus is requested as AUDIOFOCUS_GAIN on the music stream. Abandoning uses the same
        // listener instance that was passed to the request.
        if (requestFocus) {
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager
                .abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * Ends the video playback, reports the progress to the tracking delegate
     * and shows the thank you page.
     *
     * @param videoCompletedFully - true if the viewer watched the video until the end
     */
    fun endVideo(videoCompletedFully: Boolean) {
        threadAssert.runningOnMainThread()

        // All overlays are hidden and the open measurement overlay is dismissed before the
        // thank-you page appears. An IllegalArgumentException from the dismissal is only logged.
        draraTixVideoController.visibility = View.GONE
        skipController?.visibility = View.GONE
        learnMoreButton?.visibility = View.GONE
        omSessionHolder?.let {
            val sessionManager = it as OmSessionManagerImpl
            sessionManager.threadAssert.runningOnMainThread()
            try {
                sessionManager.adSession?.dismissOverlay()
            } catch (exception: IllegalArgumentException) {
                DraraTixLog.e("Error removing all friendly obstruction with error msg - ${exception.localizedMessage}")
            }
        }

        // Passing false closes any click-through web view without resuming the video.
        removeClosableWebView(false)
        setAudioFocus(false)
        stopVideoJobs()

        // A final progress report is sent after the polling jobs stop. For example, a skip at 8000
        // ms of a 30000 ms video reports onProgress(30000, 8000).
        trackingDelegate.onProgress(videoView.duration.toLong(), videoView.currentPosition.toLong())
        if (videoCompletedFully) {
            trackingDelegate.onPlayed()
        }

        omSessionHolder?.finishSession()

        threadAssert.runningOnMainThread()
        // The thank-you page is shown in the WebView, and its coroutine job is kept so onDestroy
        // can cancel it.
        thankYouUrl?.let {
            webView.visibility = View.VISIBLE
            webView.loadUrl(it)
            thankYouPageJob = launch {
                with(ThankYouPageCoroutine(this@DraraTixVastViewController)) { invoke() }
            }
        } ?: run {
            // there should always be a thank you url
            if (!activity.isFinishing) {
                val message = "There was a problem with the network call."
                Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG)
                    .show()

                DraraTixLog.d("Error with call to catalog frame for vast")
                launch {
                    exitAdExperience(AdClosedAction.UNKNOWN)
                }
            }
        }

        alertDialog?.dismiss()
        // Hiding the VideoView uncovers the thank-you page loaded into the WebView.
        if (videoView.visibility == View.VISIBLE) {
            videoView.visibility = View.GONE
        }
    }

    /**
     * Starts the coroutine that updates the remaining time of the video controls
     * and the progress of the skip controller.
     */
    fun createControlsJob(): Job {
        // Runs until cancelled, every CONTROLS_UPDATE_TIME ms. For example, a 30000 ms video at
        // 12400 ms shows a 17600 ms countdown. Skip progress updates only while the skip control
        // is attached to a parent.
        return launch {
            while (true) {
                draraTixVideoController.setCountdownMillis(videoView.duration - videoView.currentPosition)
                val skip = skipController
                if (skip?.parent != null) {
                    skipController?.updateProgress(
                        videoView.currentPosition,
                        videoView.duration - videoView.currentPosition
                    )
                }
                delay(CONTROLS_UPDATE_TIME)
            }
        }
    }

    /**
     * Starts the coroutine that reports the video's progress to the tracking delegate.
     */
    fun createVideoProgressJob(): Job {
        // Runs until cancelled, reporting duration and position to the tracking delegate every
        // PROGRESS_UPDATE_TIME ms.
        return launch {
            while (true) {
                trackingDelegate.onProgress(videoView.duration.toLong(), videoView.currentPosition.toLong())
                delay(PROGRESS_UPDATE_TIME)
            }
        }
    }

    /**
     * Starts the coroutines that update the video controls and
     * report the video's progress.
     */
    fun startVideoJobs() {
        threadAssert.runningOnMainThread()
        // Called from resumeVideo only while the video is not playing. pauseVideo and endVideo
        // cancel both jobs through stopVideoJobs.
        controlsJob = createControlsJob()
        videoProgressJob = createVideoProgressJob()
    }

    /**
     * Stops the coroutines that update the video controls and
     * report the video's progress.
     */
    fun stopVideoJobs() {
        threadAssert.runningOnMainThread()
        controlsJob?.cancel()
        videoProgressJob?.cancel()
    }

    /**
     * Runs a JavaScript snippet in the loaded web page.
     * @param script The JavaScript snippet to execute
     */
    override fun runScript(script: String) {
        // The script runs in the current page by loading a javascript: URL into the WebView.
        webView.loadUrl("javascript:$script")
    }

    override fun pauseWebView() {
        webView.onPause()
    }

    override fun resumeWebView() {
        webView.onResume()
    }

    /**
     * When the volume has changed, notify the tracking delegate of the new level.
     *
     * @param levelPct - percentage of the new volume level
     */
    override fun onVolumeChange(levelPct: Float) {
        DraraTixLog.d("volume changed to $levelPct")
        // Volume changes come from the volume observer registered in startOpenMeasurementSession.
        trackingDelegate.onVolumeChanged(levelPct)
    }

    fun dismissAd() {
        // Closing runs in the coroutine built by vastCloseCoroutine for this controller.
        launch(block = vastCloseCoroutine(this))
    }

    fun createSkipLayoutParams(): RelativeLayout.LayoutParams {
        // Used at creation and from onGlobalLayout. The skip control sits above the video
        // controller, aligned to the right edge. The right margin is 7 dp in portrait or reverse
        // portrait and 20 dp otherwise, and the bottom margin is 25 dp.
        val screenOrientation = DeviceUtils.getScreenOrientation(activity)
        val padding =
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 7 else 20
        val marginDp = 25

        return RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ABOVE, draraTixVideoController.id)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMargins(
                0,
                0,
                WebUtils.dpToPx(padding, activity),
                WebUtils.dpToPx(marginDp, activity)
            )
        }
    }

    fun createLearnMoreLayoutParams(): RelativeLayout.LayoutParams {
        // Mirrors createSkipLayoutParams on the left edge: the left margin is 7 dp in portrait and
        // 20 dp otherwise, with a 25 dp bottom margin.
        val screenOrientation = DeviceUtils.getScreenOrientation(activity)
        val padding =
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 7 else 20
        val marginDp = 25

        return RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ABOVE, draraTixVideoController.id)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(
                WebUtils.dpToPx(padding, activity),
                0,
                0,
                WebUtils.dpToPx(marginDp, activity)
            )
        }
    }

    companion object {

        /**
         * Delays in milliseconds between controls updates (200) and between progress reports
         * (500).
         */
        private const val CONTROLS_UPDATE_TIME = 200L
        private const val PROGRESS_UPDATE_TIME = 500L
    }
}
