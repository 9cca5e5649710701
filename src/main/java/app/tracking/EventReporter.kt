package app.tracking

import app.cache.store.ClientErrorType
import app.controller.JsEngine
import android.webkit.URLUtil
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class EventReporter(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val baseParameters: ParameterCollectorIf,
    private val clientErrorController: ClientErrorControllerIf,
    val networkController: NetworkController,
    private val threadAssert: ThreadAssert) : CoroutineScope, EventController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main dispatcher runs every
     * jsEngine.evaluate and network call on the main thread.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    var completionEndpoint: String = DraraTixProperties.baseUrl + "/offer_completion/complete"
        set(value) {
            // An invalid URL is reported and the previous endpoint is kept.
            if (URLUtil.isValidUrl(value)) {
                field = value
            } else {
                reportInvalidEndpoint(value)
            }
        }

    var sharingEndpoint: String = DraraTixProperties.baseUrl + "/sharings"
        set(value) {
            if (URLUtil.isValidUrl(value)) {
                field = value
            } else {
                reportInvalidEndpoint(value)
            }
        }

    var viewingEndpoint: String = DraraTixProperties.baseUrl + "/viewings"
        set(value) {
            if (URLUtil.isValidUrl(value)) {
                field = value
            } else {
                reportInvalidEndpoint(value)
            }
        }

    fun reportInvalidEndpoint(endpoint: String) {
        clientErrorController.sendClientError(ClientErrorType.HYPRErrorInvalidEndpoint,"Invalid Endpoint: $endpoint",4)
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun String.escapeForJs(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Method used to send a web traffic visit.
     *
     * @param url new url to be sent
     * @param viewingId id from the viewing request
     */
    override fun sendWebTrafficVisit(url: String, viewingId : String) {
        launch {
            // Escaping keeps quotes and line breaks inside the literal, e.g. O'Brien becomes
            // O\'Brien.
            val jsCall = "HYPREventController.sendWebTrafficVisitEvent('${url.escapeForJs()}', '${viewingId.escapeForJs()}')"
            jsEngine.evaluate(jsCall)
        }
    }

    /**
     * Method to send pixel URIs to web sdk
     */
    override fun sendPixelTrackingEvents(imageTagsToFire: String) {
        launch {
            val jsCall =  "HYPREventController.sendPixelTrackingEvents('${imageTagsToFire.escapeForJs()}')"
            jsEngine.evaluate(jsCall)
        }
    }

    /**
     * Method used to send a webview traffic summary event.
     *
     * @param url new url to be sent
     * @param timeSpentObject time spent data to be sent
     */
    override fun sendWebTrafficTimeSpent(url: String, timeSpentObject: JSONObject) {
        launch {
            // The JSON text is passed to the script as an escaped string literal, not as an
            // object.
            val jsCall = "HYPREventController.sendWebTrafficTimeSpent('${url.escapeForJs()}', '${timeSpentObject.toString().escapeForJs()}')"
            jsEngine.evaluate(jsCall)
        }
    }


    /**
     * Method used to send the offer completion request to the backend.
     */
    override suspend fun postOfferCompletion(uid: String, rewardToken: String, token: String, viewingId: String): RequestResult {
        var errorMessage = "Error sending completion request"
        var errorCode = 0

        try {
            val completionRequestJson = baseParameters.getParameters()
            completionRequestJson.put("uid", uid)
            completionRequestJson.put("reward_token", rewardToken)
            completionRequestJson.put("token", token)
            completionRequestJson.put("viewing_id", viewingId)

            val response = networkController.postRequest(
                completionEndpoint,
                completionRequestJson.toString()
            )
            when (response) {
                is NetworkResponse.Failure -> {
                    errorMessage = "Failed to make http request. response: ${response.errorMessage}"
                    errorCode = response.code
                }

                is NetworkResponse.Success -> {
                    // A Success with an unsuccessful code falls through to Failure with the
                    // default message and code 0.
                    if (response.isResponseCodeSuccessful()) {
                        // A 202 is reported as a client error but still returns Success.
                        if (response.code == 202) {
                            // Post offer questions are not supported; report it but still treat the request as successful.
                            clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,"202 response from offer completion request.", 5)
                        }
                        return RequestResult.Success
                    }
                }
            }
        } catch (e: Exception) {
            // errorCode stays 0 here because the exception comes before any response.
            errorMessage = "Error sending completion request: ${e.message}"
        }
        DraraTixLog.d(errorMessage)
        return RequestResult.Failure(errorCode, errorMessage )
    }

    /**
     * Posts a sharing event to the sharing endpoint.
     */
    suspend fun sendSharingEvent(json: JSONObject) {
        SharingPostTask(this, json).post()
    }

    /**
     * Method used to send the period update to the backend while the viewing is occurring.
     *
     * @param viewingId The viewing ID associated with this ad and user.
     * @param secondsViewed How much time of the video has elapsed
     */
    override fun sendDurationUpdate(token: String, viewingId: String, secondsViewed: String) {
        // Callers must be on the main thread.
        threadAssert.runningOnMainThread()

        val viewingDurationRequestBody = JSONObject()
        try {
            viewingDurationRequestBody.put("duration", secondsViewed)
            viewingDurationRequestBody.put("distributorid", distributorId)
            viewingDurationRequestBody.put("uid", userId)
            viewingDurationRequestBody.put("token", token)

            // The body is built before launching, so the coroutine only sends it. The put result
            // is ignored.
            launch {
                // viewingId is appended as a path segment, e.g. ".../viewings/abc".
                networkController.putRequest(
                    "$viewingEndpoint/$viewingId",
                    viewingDurationRequestBody.toString()
                )
            }
        } catch (e : JSONException) {
            // JSONException is treated as impossible here.
            threadAssert.shouldNeverBeCalled(e.message)
        } catch (e : IllegalArgumentException) {
            // The update is logged and dropped, not retried.
            DraraTixLog.e("Error sending duration updates: ${e.message}")
        }
    }
}
