package app.util

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.analytics.AdClosedAction

import kotlinx.coroutines.CoroutineScope

/**
 * Calls e(true) before the close call; nothing runs until the block is launched.
 */
internal fun webTrafficDismissCoroutine(controller: DraraTixWebTrafficViewController): suspend CoroutineScope.() -> Unit = {
    controller.e(true)
    controller.a(AdClosedAction.UNKNOWN)
}
