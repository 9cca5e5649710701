package app.util

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

/**
 * Events are handled one at a time in order; consumeEach cancels trampolineChannel when the loop ends or throws.
 */
internal fun channelConsumeCoroutine(controller: DraraTixWebTrafficViewController): suspend CoroutineScope.() -> Unit = {
    controller.trampolineChannel.consumeEach { event ->
        controller.handleCatalogEvent(event)
    }
}
