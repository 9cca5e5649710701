/*
 * Turns a JavaScript-driven initialization into one suspending call. initialize and
 * handleInitError store the caller's continuation, register this object as an error listener on
 * the engine, and then evaluate a script. The JS side answers through the HYPRInitListener
 * methods. The terminal callbacks and reportError all go through completeInitialization, which
 * resumes the stored continuation once and unregisters the listener. The endpoint, OMSDK and
 * logging callbacks are forwarded on this scope to the delegator or the logger, so initialize must
 * have set initializationDelegator first.
 */
package app.init

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import app.cache.store.ClientErrorType
import app.controller.CoreWebView
import app.controller.JsEngine
import app.parameters.DeviceParameterCollector
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

@SuppressLint("AddJavascriptInterface")
internal class InitializationController(
    private val jsEngine: JsEngine,
    private val platformData: DeviceParameterCollector,
    private val errorCaptureController: ClientErrorControllerIf,
    private val context: Context,
    scope: CoroutineScope,
    assert: ThreadAssert
) : Initializer, Initializer.ErrorListener, CoroutineScope {
    /**
     * Adding only a name keeps the caller's job and dispatcher, so work started here is cancelled
     * with the parent scope.
     */
    private val scope = scope + CoroutineName("InitializationController")

    /**
     * Backing the CoroutineScope implementation with the named scope makes every bare launch in
     * this class run there.
     */
    override val coroutineContext: CoroutineContext get() = this.scope.coroutineContext

    // Set when initialize is called.
    lateinit var initializationDelegator: InitializationDelegator

    /**
     * Non-null only between a call to initialize or handleInitError and the first terminal
     * callback.
     */
    var resultContinuation: Continuation<InitResult>? = null

    init {
        // The JS side calls back under this name, as in
        // HYPRInitListener.initializationFailed(...).
        jsEngine.addJavascriptInterface(this, "HYPRInitListener")
    }

    override suspend fun initialize(delegator: InitializationDelegator, collector: ParameterCollectorIf): InitResult {
        return suspendCoroutine { cont ->
            initializationDelegator = delegator
            resultContinuation = cont
            val url = URL(DraraTixProperties.baseUrl)
            val endpoint = with(url) {
                if (port == -1) host else "$host:$port"
            }

            (jsEngine as CoreWebView).addListener(this)

            // Launched rather than run inline, so the suspendCoroutine block returns first and the
            // result arrives later through a callback.
            launch {
                val jsBuilder = StringBuilder(
                    "\n          const HYPRInitializationController = new InitializationController(\""
                ).append(endpoint).append("\");\n          HYPRInitializationController.initialize(")
                    .append(collector.getParameters()).append(");\n          ")

                val jsString = jsBuilder.toString()
                // The result of collector.getParameters() is appended unescaped as the call
                // argument, so it must already be a valid JS expression.
                jsEngine.evaluate(jsString)
            }
        }
    }

    override suspend fun handleInitError(message: String): InitResult {
        return suspendCoroutine { cont ->
            DraraTixLog.e(message)
            // This replaces any earlier continuation, so the next terminal callback resumes this
            // call.
            resultContinuation = cont
            // completeInitialization removed the listener, so core errors need it again here.
            (jsEngine as CoreWebView).addListener(this)

            errorCaptureController.sendClientError(
                type = ClientErrorType.HYPRErrorTypeSDKInternalError,
                message = message
            )

            launch {
                // Escape the message so it stays inside the single-quoted JS string.
                val escapedMessage = message
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                // Backslashes are doubled before quotes are escaped, so the added escapes are not
                // doubled again; a'b\c becomes 'a\'b\\c'.
                val jsString = StringBuilder("HYPRInitializationController.javascriptUpgradeFailed('")
                    .append(escapedMessage)
                    .append("');")
                    .toString()

                jsEngine.evaluate(jsString)
            }
        }
    }

    // HYPRInitListener
    @JavascriptInterface
    fun updateJavascript(url: String, version: Int, timeout: Int) {
        DraraTixLog.d("updateJavascript to version $version")
        // Like every terminal callback, this resumes the pending caller at most once.
        completeInitialization(InitResult.UpdateJavascript(url, version, timeout))
    }

    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJsonString: String, jsVersion: Int) {
        // Set before resuming, so the caller already sees the reported version.
        platformData.mobileJsVersion = jsVersion
        completeInitialization(InitResult.Placements(placementsJsonString))
    }

    @JavascriptInterface
    fun initializationFailed(error: String) {
        // Any error text containing 406 anywhere, not only as a status code, counts as
        // unavailability rather than failure.
        if (error.contains("406")) {
            completeInitialization(InitResult.Unavailable)
        } else {
            completeInitialization(InitResult.Failed(error))
        }
    }

    @JavascriptInterface
    fun setSharingEndpoint(sharingEndpoint: String) {
        // initializationDelegator is lateinit, so this coroutine throws if the callback arrives
        // before initialize has set it.
        launch {
            initializationDelegator.setSharingEndpoint(endpoint = sharingEndpoint)
        }
    }

    @JavascriptInterface
    fun setCompletionEndpoint(completionEndpoint: String) {
        launch {
            initializationDelegator.setCompletionEndpoint(endpoint = completionEndpoint)
        }
    }

    @JavascriptInterface
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        launch {
            initializationDelegator.setDurationUpdateEndpoint(endpoint = durationUpdateEndpoint)
        }
    }

    @JavascriptInterface
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        launch {
            initializationDelegator.initOmSdk(omSdkUrl, omPartnerName, omApiVersion)
        }
    }

    @JavascriptInterface
    fun setEnableAllLogs(enabled: Boolean) {
        launch {
            DraraTixLog.setAllLoggingEnabled(context = context, enabled = enabled)
        }
    }

    /**
     * Engine errors reach this method only while the listener is registered, and they end the
     * pending call as a failure.
     */
    override fun reportError(error: String) {
        completeInitialization(InitResult.Failed(error))
    }

    private fun completeInitialization(result: InitResult) {
        // The field is cleared before resuming, so a duplicate or late result takes the else
        // branch and is reported instead of resuming twice, which would throw.
        val continuation = resultContinuation
        if (continuation != null) {
            resultContinuation = null
            continuation.resume(result)
            (jsEngine as CoreWebView).removeListener(this)
        } else {
            errorCaptureController.sendClientError(
                type = ClientErrorType.HYPRErrorTypeSDKInternalError,
                message = "Initialization received complete already. Ignoring ${result.javaClass.simpleName}"
            )
        }
    }
}
