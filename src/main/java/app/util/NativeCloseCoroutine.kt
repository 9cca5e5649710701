package app.util

import com.draratix.android.sdk.analytics.AdClosedAction

class NativeCloseCoroutine(val outer: NativeCloseHandler) {
    suspend operator fun invoke() {
            // The native close button is recorded as the close reason.
            outer.controller.closeAd(AdClosedAction.NATIVE_CLOSE_BUTTON)
    }
}
