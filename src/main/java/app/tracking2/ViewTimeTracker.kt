package app.tracking2

import app.cache.store.DeviceUtils
import app.tracking.EventController
import app.tracking.EventReporter
import app.webview.tracking.MetricsSource
import com.draratix.android.sdk.assert_.ThreadAssert
import java.util.Random

/**
 * Reports playback progress as sampled duration updates; every other tracking event is ignored.
 */
internal class ViewTimeTracker(
    private val eventController: EventController,
    private val sampleRate: Float,
    private val viewingToken: String,
    private val viewingId: String,
    private val threadAssert: ThreadAssert
) : MetricsSource {
    private val random = Random()

    override fun trackProgress(progress: Long) {
        // Zero or negative progress is dropped before the main-thread check, so it is never
        // reported.
        if (progress <= 0) {
            return
        }

        threadAssert.runningOnMainThread()

        // Precedence: a non-negative DeviceUtils value, then sampleRate unless it is -1, then the
        // default. nextFloat() is in [0, 1), so a rate of 0.2 sends about one update in five and a
        // rate of 1 or more sends every update.
        val shouldTrack =
            if (DeviceUtils.durationUpdateSampleRate >= 0) {
                random.nextFloat() < DeviceUtils.durationUpdateSampleRate
            } else if (sampleRate != -1f) {
                random.nextFloat() < sampleRate
            } else {
                random.nextFloat() <= DEFAULT_SAMPLE_RATE
            }

        // Throws ClassCastException if eventController does not also implement EventReporter.
        if (shouldTrack) {
            (eventController as EventReporter).sendDurationUpdate(viewingToken, viewingId, progress.toString())
        }
    }

    override fun trackImpression() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackCreativeView() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackStart() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackFirstQuartile() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackMidpoint() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackThirdQuartile() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackComplete() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackError() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackClose() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackSkip() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackViewable() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackNotViewable() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackMute() {
        // Only use ViewTimeTracker for progress tracking
    }

    override fun trackUnmute() {
        // Only use ViewTimeTracker for progress tracking
    }

    companion object {
        private const val DEFAULT_SAMPLE_RATE = 0.2f
    }
}
