/*
 * Native code calls sendClientError, whose level defaults to 3. JsInterface is the core's side: it
 * sets the reporting endpoint and severity threshold, and submits errors the core captured, each
 * with a validation collection, type, message and severity.
 */
package com.draratix.android.sdk.analytics

import app.cache.store.ClientErrorType

/**
 * Reports client errors to the error reporting endpoint.
 */
interface ClientErrorControllerIf {
    /** Sends the error when [level] reaches the configured threshold; returns at once. */
    fun sendClientError(type: ClientErrorType, message: String, level: Int = 3)

    /** What the JavaScript core calls as HYPRErrorController. */
    interface JsInterface {
        fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int)

        fun sendClientErrorCapture(
            validationErrorCollection: String,
            errorType: String,
            errorMessage: String,
            severityLevel: Int
        )
    }
}
