/*
 * Contract for thread checks and unreachable-code reports, with a settable controller that
 * receives the resulting errors.
 */
package com.draratix.android.sdk.assert_

import androidx.annotation.Keep
import com.draratix.android.sdk.analytics.ClientErrorControllerIf

@Keep
interface ThreadAssert {
    var clientErrorController: ClientErrorControllerIf?
    fun runningOnMainThread()
    fun shouldNeverBeCalled(errorMessage: String?)
    fun runningOnBackgroundThread()
}
