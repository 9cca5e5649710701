/*
 * Carries error reports from the page's JavaScript and from Kotlin callers to an HTTP endpoint.
 * Construction registers the object with the JS engine, so the page can call setErrorConfiguration
 * to change the severity threshold and endpoint, and sendClientErrorCapture to report validation
 * errors. Every report goes through sendClientError, which launches postClientError in the
 * injected scope. postClientError drops reports below the current threshold and posts the rest as
 * a JSON body built from the collected query parameters. The threshold and endpoint are mutable
 * state that each post reads only when it runs.
 */
package app.tracking

import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import app.cache.store.ClientErrorType
import app.controller.JsEngine
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException

/**
 * Receives error events from the JavaScript code and posts them to the error reporting endpoint.
 */
internal class ClientErrorController(
    private var errorReportingEndpoint: String =
        DraraTixProperties.baseUrl + "/client_error_captures",
    private var errorSeverityLevel: Int = 3,
    private val queryParams: ParameterCollectorIf,
    jsEngine: JsEngine,
    private val networkController: NetworkController,
    private val assert: ThreadAssert,
    scope: CoroutineScope
) : ClientErrorControllerIf,
    ClientErrorControllerIf.JsInterface, CoroutineScope by scope + CoroutineName("ClientErrorController") {

    init {
        // The page's JavaScript reaches the @JavascriptInterface methods below under this name,
        // and the bridge is set up as soon as the object is built.
        jsEngine.addJavascriptInterface(this, "HYPRErrorController")
    }

    @JavascriptInterface
    override fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int) {
        // The threshold is stored before the URL check, so it applies even when the endpoint is
        // rejected; a new threshold of 5, for example, also drops the level-4 invalid-endpoint
        // report sent below.
        this.errorSeverityLevel = errorSeverityLevel
        val valid = URLUtil.isValidUrl(errorReportingEndpoint)

        // On an invalid URL the previous endpoint stays in use, so the invalid-endpoint report
        // goes to the old address.
        if (valid) {
            this.errorReportingEndpoint = errorReportingEndpoint
        } else {
            val errorMessage = "Invalid Endpoint: $errorReportingEndpoint"
            launch {
                sendClientError(
                    ClientErrorType.HYPRErrorInvalidEndpoint,
                    errorMessage,
                    4
                )
            }
        }
    }

    /**
     * Reports a JSON validation error from JavaScript.
     * @param errorMessage the error message sent on
     * @param severityLevel the severity level of the error
     */
    @JavascriptInterface
    @Suppress("UNUSED_PARAMETER")
    override fun sendClientErrorCapture(
        validationErrorCollection: String,
        errorType: String,
        errorMessage: String,
        severityLevel: Int
    ) {
        // The validationErrorCollection and errorType arguments are ignored; every capture from
        // this entry point is reported as a JSON validation error at the severity the script
        // supplied.
        launch {
            val type = ClientErrorType.HYPRErrorTypeJsonValidation
            sendClientError(type, errorMessage, severityLevel)
        }
    }

    /**
     * Called from plain code, so the post runs as a coroutine in this scope.
     */
    override fun sendClientError(type: ClientErrorType, message: String, level: Int) {
        launch { postClientError(type, message, level) }
    }

    private suspend fun postClientError(
        draraTixErrorType: ClientErrorType,
        errorMessage: String,
        level: Int
    ) {
        DraraTixLog.d(
            """
            Client Error Capture:
                type: $draraTixErrorType
                message: $errorMessage
                severity: $level
        """
        )

        // Reports below the threshold are only logged; with the default threshold of 3, a level-2
        // error stops here while levels 3 and up are posted.
        if (level < errorSeverityLevel) {
            return
        }

        try {
            val baseParams = queryParams.getParameters()

            baseParams.put("errorMessage", errorMessage)
            // The type is sent as its enum ordinal, so reordering ClientErrorType changes the keys
            // the server receives.
            baseParams.put("errorTypeKey", draraTixErrorType.ordinal.toString())
            baseParams.put("value", DraraTixLog.getLoggedMessages())
            val result = networkController.postRequest(
                errorReportingEndpoint,
                baseParams.toString()
            )
            // A failed response is not retried or reported further.
            if (result.isResponseCodeSuccessful()) {
                DraraTixLog.d("Successfully sent client error captures")
            }
        } catch (e: JSONException) {
            assert.shouldNeverBeCalled(e.message)
        }
    }
}
