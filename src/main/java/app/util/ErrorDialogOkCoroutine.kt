/*
 * Records ERROR_DIALOG_OK as the ad's close action, then finishes the controller, so the action is
 * stored before the close.
 */
package app.util

import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.analytics.AdClosedAction

internal class ErrorDialogOkCoroutine(private val controller: DraraTixBaseViewController) {

    suspend operator fun invoke() {
        controller.adProgressTracking.updateAdClosedAction(AdClosedAction.ERROR_DIALOG_OK)
        controller.finish()
    }
}
