/*
 * Builds a suspend block that marks the VAST controller as closing, then exits the ad experience
 * with an UNKNOWN close action.
 */
package app.util

import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.analytics.AdClosedAction

import kotlinx.coroutines.CoroutineScope

internal fun vastCloseCoroutine(vastController: DraraTixVastViewController): suspend CoroutineScope.() -> Unit = {
    vastController.isClosing = true
    vastController.exitAdExperience(AdClosedAction.UNKNOWN)
}
