package app.util

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.analytics.AdClosedAction

import kotlinx.coroutines.CoroutineScope

/**
 * Sets isClosing before the close call; nothing runs until the block is launched.
 */
internal fun webTrafficDismissCoroutine(controller: DraraTixWebTrafficViewController): suspend CoroutineScope.() -> Unit = {
    controller.isClosing = true
    controller.exitAdExperience(AdClosedAction.UNKNOWN)
}
