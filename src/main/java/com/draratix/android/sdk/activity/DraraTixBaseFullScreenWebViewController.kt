/*
 * Shows an offer in a full screen web view on top of the base view controller, and loads or
 * restores its page when the screen starts. initialize builds the views and hooks the chrome and
 * web clients to this controller. It then either restores from saved state or posts the catalog
 * frame query through postWebViewData. saveState writes the payout flag, recovery parameters and
 * thank-you url, which initialize reads back under the same keys. Image uploads go from
 * openFileChooser, through a storage permission request with code 2 when needed, to a chooser
 * started with request code 1; onActivityResult hands the result to the stored file callback.
 */
package com.draratix.android.sdk.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import app.cache.store.ClientErrorType
import app.cache.store.DeviceUtils
import app.cache.store.DialogPresenter
import app.ads.noop.OmSessionHolder
import network.NetworkConnectionMonitor
import app.offer.model.Orientation
import app.offer.model.Offer
import app.power.PowerSaveModeListener
import app.presentation.ActivityResultListener
import app.presentation.PresentationEvents
import app.tracking.OfferRequest
import app.util.AdWebViewClient
import app.util.AdWebViewClient.WebUtils
import app.util.BaseWebChromeClient
import app.util.EventController
import app.util.FullScreenWebClient
import app.util.ManagedWebView
import app.util.FileChooserHandler
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Base view controller that shows an offer in a full screen web view.
 */
internal abstract class DraraTixBaseFullScreenWebViewController internal constructor(
    activity: AppCompatActivity,
    val savedInstanceState: Bundle?,
    /**
     * An object used to provide information about the ad to show.
     */
    val ad: Offer,

    draraTixBaseViewControllerListener: DraraTixBaseViewController.ViewControllerListener,

    webView: ManagedWebView,

    private val webViewClient: AdWebViewClient,

    private val clientErrorController: ClientErrorControllerIf,

    activityResultListener: ActivityResultListener,

    loadingTimeoutMillis: Long,

    /**
     * Parameters used to build the query posted to the catalog frame url.
     */
    val catalogFrameParams: String,

    omSessionHolder: OmSessionHolder?,

    powerSaveMode: PowerSaveModeListener,

    adProgressTracking: OfferRequest,

    assert: ThreadAssert,

    scope: CoroutineScope,

    pageReadyTimer: EventController,

    webViewPresentationCustomEventController: PresentationEvents,

    networkConnectionMonitor: NetworkConnectionMonitor,

    internetConnectionDialog: DialogPresenter

) : DraraTixBaseViewController(
    activity,
    draraTixBaseViewControllerListener,
    activityResultListener,
    loadingTimeoutMillis,
    powerSaveMode,
    adProgressTracking,
    webView,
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
    DraraTixBaseViewController.CreateWindowListener {

    /**
     * Receives the url of a finished page together with an error flag; it is registered through
     * setWebViewListener.
     */
    interface DraraTixWebViewListener {
        fun onPageFinished(url: String?, error: Boolean)
    }

    /**
     * Full-screen holder created invisible in createViews and added to the root layout after the
     * offer container.
     */
    private var fullScreenVideoContainer: RelativeLayout? = null
    /**
     * Assigned in createViews, which initialize calls, so reading adContainer before initialize
     * throws UninitializedPropertyAccessException.
     */
    lateinit var offerContainer: RelativeLayout

    /**
     * Because it is private, this class only assigns it from the restored bundle; it is written
     * back in saveState so it survives further recreations.
     */
    private var thankYouUrl: String? = null

    /**
     * A callback which can be used to pass files back to the
     * WebView.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The location of the photo captured by the camera
     */
    private var capturedPhotoPath: String? = null

    /**
     * Content URI of the file the camera writes to; onActivityResult returns it when the result
     * intent carries no data string.
     */
    private var photoUri: Uri? = null

    /**
     * The setter is private, so setWebViewListener is the only way to change it.
     */
    internal var webViewListener: DraraTixWebViewListener? = null
        private set

    init {
        // Whether the screen can be closed is taken straight from the offer.
        isClosable = ad.showCloseButton
    }

    /**
     * Save the state of the webViewController to be recreated later.
     *
     * @param bundle the object that will hold the view's state.
     */
    override fun saveState(bundle: Bundle) {
        // These keys must match the ones initialize reads from savedInstanceState, or the restore
        // path sees false and nulls and finishes.
        bundle.apply {
            putBoolean("payout_complete", isPayoutComplete)
            putString("recovery_param", recoveryPostParameters)
            putString("thank_you_url", thankYouUrl)
        }
    }

    override fun initialize() {
        super.initialize()

        // Registered before the views and clients are set up, so the onWindowCreated and
        // onWindowClosed callbacks reach this controller.
        createWindowListener = this
        applyOrientation()
        // The views must exist before the clients are attached and before any page is loaded into
        // the web view.
        createViews()

        threadAssert.runningOnMainThread()

        webChromeClient = BaseWebChromeClient(this)
        webChromeClient?.fileChooserListener = FileChooserHandler(this)
        webView.webChromeClient = webChromeClient

        webViewClient.pageListener = FullScreenWebClient(this)
        webView.webViewClient = webViewClient

        // A saved bundle means the screen is being recreated. After a completed payout it re-posts
        // the recovery parameters, or else loads the thank-you url. If both are missing, it
        // reports an internal error and finishes. Without a completed payout it simply finishes.
        savedInstanceState?.let { bundle ->
            this.isPayoutComplete = bundle.getBoolean("payout_complete")
            this.recoveryPostParameters = bundle.getString("recovery_param")
            this.thankYouUrl = bundle.getString("thank_you_url")
            if (this.isPayoutComplete) {
                this.recoveryPostParameters?.let {
                    // The recovery parameters are passed as the query, so the catalog frame params
                    // are not rebuilt.
                    postWebViewData(recoveryPostParameters)
                } ?: run {
                    this.thankYouUrl?.let {
                        DraraTixLog.d("loading thank you url")
                        webView.loadUrl(it)
                    } ?: run {
                        clientErrorController.sendClientError(
                            ClientErrorType.HYPRErrorTypeSDKInternalError,
                            "thank you url cannot be null, when payout is complete.",
                            4
                        )
                        finish()
                    }
                }
            } else {
                finish()
            }
        } ?: run {
            // Only a fresh start with no saved state loads the first page.
            loadInitialPage()
        }
    }

    override fun onResume() {
        super.onResume()
        // The web view is resumed only while closableWebView is null.
        if (closableWebView == null) {
            this.webView.onResume()
        }
    }

    override fun onPause() {
        this.webView.onPause()
        super.onPause()
    }

    /**
     * The container that holds the offer views.
     */
    override val adContainer: ViewGroup
        get() = offerContainer

    /**
     * Sets the activity into the orientation allowed by the ad.
     */
    private fun applyOrientation() {
        threadAssert.runningOnMainThread()

        when (ad.allowedOrientation) {
            // Only portrait and landscape lock the activity; any other value leaves the
            // orientation as it is.
            Orientation.PORTRAIT -> draraTixBaseViewControllerListener.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            Orientation.LANDSCAPE -> draraTixBaseViewControllerListener.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            else -> {}
        }
    }

    /**
     * Creates the offer container, the [webView] and the full screen video container.
     */
    private fun createViews() {
        threadAssert.runningOnMainThread()

        offerContainer = RelativeLayout(activity).apply {
            id = R.id.draratix_offer_container
            setBackgroundColor(Color.BLACK)
            // The offer container and the video container use different layout parameters; the
            // video container is added last, so it is drawn above the offer container within the
            // RelativeLayout.
            rootLayout.addView(this, adViewLayoutParams)
        }

        webView.apply {
            id = R.id.draratix_primary_web_view
            setBackgroundColor(Color.BLACK)
            offerContainer.addView(this, adViewLayoutParams)
        }

        fullScreenVideoContainer = RelativeLayout(activity).apply {
            id = R.id.draratix_full_screen_video_container
            visibility = View.INVISIBLE
            setBackgroundColor(Color.BLACK)
            rootLayout.addView(
                this, RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * Loads the initial ad page
     */
    open fun loadInitialPage() {
        // A null query makes postWebViewData build the body from catalogFrameParams.
        postWebViewData(null)
    }

    /**
     * Posts the query to the catalog frame url, building it from the
     * catalog frame params when no query is given.
     */
    fun postWebViewData(query: String?) {
        // Without a catalog frame url nothing is posted and the method returns quietly.
        val url = ad.catalogFrameUrl ?: return
        val queryFinal = query
            ?: WebUtils.buildQueryString(catalogFrameParams)
        // The query is sent as the POST body, encoded with Kotlin's default UTF-8.
        webView.postUrl(url, queryFinal.toByteArray())
    }

    /**
     * Callback for when the user has accepted the permissions.
     * Launches the image chooser when the storage permission was granted.
     *
     * @param requestCode The request code passed in [ActivityCompat.requestPermissions]
     */
    override fun onPermissionGranted(requestCode: Int) {
        DraraTixLog.d("onPermissionGranted - $requestCode")

        when (requestCode) {
            // Code 2 is the storage permission request made in openFileChooser; once granted, the
            // chooser that was put on hold is opened.
            2 -> {
                launchImageChooser()
            }
        }

        super.onPermissionGranted(requestCode)
    }

    /**
     * Callback for when the user has rejected the permissions.
     * Notifies the web page when the storage permission was denied.
     *
     * @param requestCode The request code passed in [ActivityCompat.requestPermissions]
     */
    override fun onPermissionRejected(requestCode: Int) {
        DraraTixLog.d("onPermissionRejected - $requestCode")

        when (requestCode) {
            2 -> {
                // The pending chooser is answered with no files, so the page can open it again.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null

                // The page is told of the denial only if it defines
                // window.hyprExternalStorageDenied.
                webView.loadUrl(
                    "javascript: if (typeof(window.hyprExternalStorageDenied) != 'undefined') {\n" +
                            "          window.hyprExternalStorageDenied() \n" +
                            "          };"
                )
            }
        }

        super.onPermissionRejected(requestCode)
    }

    /**
     * Passes the chosen or captured image back to the web view's file chooser callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The file chooser callback path runs only on API 21 and up; on older versions the result
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            // Code 1 matches the chooser started in launchImageChooser. A canceled result leaves
            // results null, and the callback still receives it and is cleared.
            if (requestCode == 1) {
                filePathCallback?.also {
                    if (resultCode == Activity.RESULT_OK) {
                        val dataString = intent?.dataString
                        if (dataString != null) {
                            // A picked file comes back as the intent's data string.
                            results = arrayOf(Uri.parse(dataString))
                        } else {
                            // A camera capture returns no data, so the URI handed to the camera is
                            // used, and the photo is scanned so it shows up in media listings.
                            photoUri?.let {
                                results = arrayOf(it)
                                capturedPhotoPath?.let { capturedPhotoFilePath ->
                                    DeviceUtils.scanMediaFile(baseContext, capturedPhotoFilePath)
                                }
                            }
                        }
                    }

                    filePathCallback?.onReceiveValue(results)
                    // Cleared after one answer; the web view's callback must not be called twice.
                    filePathCallback = null
                }
            }
        }
    }

    override fun runScript(script: String) {
        webView.loadUrl("javascript:$script")
    }

    override fun pauseWebView() {
        webView.onPause()
    }

    override fun resumeWebView() {
        webView.onResume()
    }

    /**
     * While a secondary window is open, the primary web view is paused; onWindowClosed resumes it.
     */
    override fun onWindowCreated() {
        webView.onPause()
    }

    override fun onWindowClosed() {
        webView.onResume()
    }

    internal fun setWebViewListener(draraTixWebViewListener: DraraTixWebViewListener) {
        webViewListener = draraTixWebViewListener
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name looks like JPEG_yyyyMMdd_HHmmss_; createTempFile adds a unique suffix and .jpg,
        // so names never collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Stores the file chooser callback and opens the image chooser,
     * asking for the storage permission first when it is not granted.
     */
    internal fun openFileChooser(filePathCallback: ValueCallback<Array<Uri>>?): Boolean {
        try {
            // A manifest that lacks the declaration is only logged, and the flow goes on. Failing
            // to read the package info returns false, and the callback is not stored.
            if (!DeviceUtils.getRequestedPermissions(baseContext).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DraraTixLog.e("Unable to save picture. WRITE_EXTERNAL_STORAGE permission is not declared in AndroidManifest.xml")
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            DraraTixLog.e(exception)
            return false
        }

        // Any earlier pending callback is answered with null before it is replaced, so the web
        // view's previous request is not left open.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback

        // Without the runtime permission, the chooser waits for onPermissionGranted or
        // onPermissionRejected with code 2.
        if (DeviceUtils.hasWriteStoragePermission(activity)) {
            launchImageChooser()
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2
            )
        }

        return true
    }

    private fun launchImageChooser() {
        var takePictureIntent: Intent? = null

        takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            val photoFile: File? = try {
                createImageFile()
            } catch (exception: IOException) {
                DraraTixLog.e("Unable to create Image File", exception)
                null
            }

            // The camera gets the output file through EXTRA_OUTPUT and a FileProvider URI. If the
            // file cannot be created, the camera option is dropped and only content picking is
            // offered.
            if (photoFile != null) {
                capturedPhotoPath = photoFile.absolutePath

                photoUri = FileProvider.getUriForFile(
                    activity, "${baseContext.packageName}.com.draratix.android.hyprmxfileprovider", photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            } else {
                takePictureIntent = null
            }
        }

        val intentChooser = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }

        // The camera intent, when kept, is offered next to the image content picker as an extra
        // chooser entry.
        val extraIntents = takePictureIntent?.let { cameraIntent ->
            arrayOf(cameraIntent)
        } ?: arrayOf()

        Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intentChooser)
            putExtra(Intent.EXTRA_TITLE, "Image Chooser")
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)

            activity.startActivityForResult(this, 1)
        }
    }
}
