/*
 * Builds a suspend block that exits the web-traffic ad experience with an UNKNOWN action, without
 * setting isClosing first.
 */
package app.util

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.analytics.AdClosedAction

import kotlinx.coroutines.CoroutineScope

internal fun webTrafficCloseCoroutine(controller: DraraTixWebTrafficViewController): suspend CoroutineScope.() -> Unit = {
    controller.exitAdExperience(AdClosedAction.UNKNOWN)
}
