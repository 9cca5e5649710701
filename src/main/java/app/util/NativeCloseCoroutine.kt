/*
 * Ends the ad experience and reports the native close button as the reason.
 */
package app.util

import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.analytics.AdClosedAction

internal class NativeCloseCoroutine(val controller: DraraTixBaseViewController) {
    suspend operator fun invoke() {
            controller.exitAdExperience(AdClosedAction.NATIVE_CLOSE_BUTTON)
    }
}
