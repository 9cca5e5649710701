/*
 * Checks which thread a call runs on by comparing the main Looper with the calling thread's
 * Looper, and reports mismatches or unexpected calls through an optional client error controller.
 * With no controller set, the thread checks do nothing.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper
import androidx.annotation.Keep
import app.cache.store.ClientErrorType
import app.util.AdWebViewClient
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog

@Keep
class DefaultThreadAssert(override var clientErrorController: ClientErrorControllerIf? = null) : ThreadAssert {
    override fun runningOnMainThread() {
        // A thread without a Looper gets null from myLooper(), so it fails the main-thread check
        // and is reported.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            clientErrorController?.sendClientError(
                ClientErrorType.HYPRErrorTypeSDKInternalError, AdWebViewClient.WebUtils.buildThreadCheckMessage(
                    "Main"
                ),
                5
            )
        }
    }

    override fun shouldNeverBeCalled(errorMessage: String?) {
        // Logged first, so the message is kept even when no controller is set.
        DraraTixLog.e(errorMessage)
        clientErrorController?.sendClientError(
            ClientErrorType.HYPRErrorTypeShouldNeverHappen,
            "THIS SHOULD NEVER BE CALLED! $errorMessage",
            5
        )
    }

    override fun runningOnBackgroundThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            clientErrorController?.sendClientError(
                ClientErrorType.HYPRErrorTypeSDKInternalError, AdWebViewClient.WebUtils.buildThreadCheckMessage(
                    "Background Thread"
                ),
                5
            )
        }
    }
}
