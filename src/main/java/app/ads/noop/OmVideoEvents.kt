/*
 * Forwards playback events of one video ad to open measurement media events, checking the main
 * thread before each report. trackStart reports the stored duration and volume. The quartile,
 * complete, pause, resume and skip methods first run checkStarted on mediaEvents.a_4 and then send
 * a fixed event name through its e_2. Caught exceptions are logged rather than passed to the
 * caller.
 */
package app.ads.noop

import app.util.AdWebViewClient
import app.webview.tracking.MetricsSource
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Only trackStart reads volume, so changing it afterwards affects no report here.
 */
class OmVideoEvents(
    val mediaEvents: a.c.a.a.a.d.m.b,
    val duration: Float,
    var volume: Float,
    val assert: ThreadAssert
) : MetricsSource {

    override fun trackStart() {
        // The main-thread assertion runs before the try, so whatever it does on the wrong thread
        // is not caught by these handlers.
        assert.runningOnMainThread()
        try {
            // Only trackStart and trackClick also catch IllegalArgumentException. The named-event
            // methods catch IllegalStateException alone, so any other exception leaves them.
            mediaEvents.a(duration, volume)
        } catch (illegalArgumentException: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${illegalArgumentException.localizedMessage}")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackFirstQuartile() {
        assert.runningOnMainThread()
        try {
            // If checkStarted throws, the event name below is never sent and the error is only
            // logged.
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("firstQuartile")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackMidpoint() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("midpoint")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackThirdQuartile() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("thirdQuartile")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackComplete() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("complete")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackPause() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("pause")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackResume() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            mediaEvents.a_4.e_2.a("resume")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackSkip() {
        assert.runningOnMainThread()
        try {
            AdWebViewClient.WebUtils.checkStarted(mediaEvents.a_4)
            // The skip event is sent under the name "skipped", the only event name here that
            // differs from its method name.
            mediaEvents.a_4.e_2.a("skipped")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    override fun trackClick() {
        assert.runningOnMainThread()
        try {
            // Unlike the string-named events, this path skips the session check. Both exception
            // types are caught, as in trackStart.
            mediaEvents.a(a.c.a.a.a.d.m.a_2.CLICK)
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${illegalStateException.localizedMessage}")
        } catch (illegalArgumentException: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${illegalArgumentException.localizedMessage}")
        }
    }

    // The remaining events are not reported to open measurement.
    override fun trackProgress(position: Long) {}

    override fun trackBufferStart() {}

    override fun trackBufferEnd() {}

    override fun trackLoaded() {}

    override fun trackClose() {}

    /**
     * No impression is sent here; OmAdSession signals one through adEvents during attachView.
     */
    override fun trackImpression() {}
}
