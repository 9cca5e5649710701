package app.util

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

/**
 * Events are handled one at a time in order; consumeEach cancels p0 when the loop ends or throws.
 */
fun channelConsumeCoroutine(controller: DraraTixWebTrafficViewController): suspend CoroutineScope.() -> Unit = {
    controller.p0.consumeEach { event ->
        controller.a(event)
    }
}
