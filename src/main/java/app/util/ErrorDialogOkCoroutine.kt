package app.util

import com.draratix.android.sdk.analytics.AdClosedAction

class ErrorDialogOkCoroutine(private val outer: ErrorDialogHandler) {

    suspend operator fun invoke() {
        // The close reason is recorded first so it is set when the ad finishes.
        outer.controller.adStateTracker.updateAdClosedAction(AdClosedAction.ERROR_DIALOG_OK)
        outer.controller.finishAd()
    }
}
