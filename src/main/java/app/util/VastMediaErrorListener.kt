/*
 * Handles a video playback error in a VAST ad. It logs the error, tells tracking, and drops the
 * cached media asset. It then sends a client error, cancels the controller's timers and exits the
 * ad with an UNKNOWN close action.
 */
package app.util

import android.media.MediaPlayer
import app.cache.store.ClientErrorType
import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.launch

internal class VastMediaErrorListener(private val controller: DraraTixVastViewController): MediaPlayer.OnErrorListener {

    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        DraraTixLog.e("There was an error trying to play the video.")

        controller.trackingDelegate.onError()
        // The media URL is marked incomplete before the asset is removed. Both steps run in a
        // coroutine on the controller's scope.
        controller.launch {
            controller.cacheController.markAssetIncomplete(controller.adCacheEntity.mediaAssetURL!!)
            controller.cacheController.removeAssetByUrl(controller.adCacheEntity.mediaAssetURL!!)
        }
        controller.clientErrorController.sendClientError(
            ClientErrorType.HYPRErrorTypeVastPlayerError,
            "There was an error trying to play the video for ad id: ${controller.adId}",
            3)
        controller.cancelTimers()
        controller.launch {
            // isClosing is set before exitAdExperience runs, so the controller already counts as
            // closing while it exits.
            controller.isClosing = true
            controller.exitAdExperience(AdClosedAction.UNKNOWN)
        }
        // Returning true tells MediaPlayer that the error was handled, so its completion listener
        // is not called.
        return true
    }
}
