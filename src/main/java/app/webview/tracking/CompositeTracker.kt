/*
 * Fans out player callbacks to every registered MetricsSource, turning raw progress and state
 * events into metrics calls. Start, the three quartiles, impression, complete, resume, loaded and
 * the onEnded close fire at most once per instance, guarded by boolean flags. Pause, stop, skip,
 * error, click and playback-ready are forwarded on every call, while mute and unmute alternate
 * through one flag. A tracker added after an event has fired never receives that one-shot event.
 */
package app.webview.tracking

internal class CompositeTracker : TrackerListener {
    private var trackers = mutableListOf<MetricsSource>()
    /**
     * Whole playback seconds already sent, so each second is reported at most once, even if
     * playback seeks back over it.
     */
    private val reportedSeconds: HashSet<Long> = hashSetOf()

    private var hasStarted = false
    private var reachedFirstQuartile = false
    private var reachedMidpoint = false
    private var reachedThirdQuartile = false
    private var hasCompleted = false
    private var hasBeenShown = false
    private var hasBeenMuted = false
    private var hasBeenResumed = false

    private var hasEnded = false
    private var hasBuffered = false


    fun addTracker(tracker: MetricsSource) {
        trackers.add(tracker)
    }

    override fun onProgress(duration: Long, position: Long) {
        // A zero or negative duration drops the whole update, including the start event, since no
        // percentage can be computed.
        if (duration > 0) {
            // For example, position 12500 ms in a 40000 ms ad gives second 12 and 0.3125 complete,
            // which fires the first quartile on the first such call.
            val playbackSecond = position / 1000L
            val percentComplete = position.toFloat() / duration.toFloat()

            if (!hasStarted) {
                hasStarted = true
                trackers.forEach {
                    it.trackStart()
                }
            }

            // The comparisons are strict, so exactly 25% does not fire; a jump past several
            // thresholds fires each of them in order within one call.
            if (!reachedFirstQuartile && percentComplete > 0.25f) {
                reachedFirstQuartile = true
                trackers.forEach {
                    it.trackFirstQuartile()
                }
            }

            if (!reachedMidpoint && percentComplete > 0.5f) {
                reachedMidpoint = true
                trackers.forEach {
                    it.trackMidpoint()
                }
            }

            if (!reachedThirdQuartile && percentComplete > 0.75f) {
                reachedThirdQuartile = true
                trackers.forEach {
                    it.trackThirdQuartile()
                }
            }

            // The first valid update reports second 0 when position is below 1000 ms.
            if (!reportedSeconds.contains(playbackSecond)) {
                reportedSeconds.add(playbackSecond)
                trackers.forEach {
                    it.trackProgress(playbackSecond)
                }
            }
        }
    }

    override fun onShown() {
        if (!hasBeenShown) {
            hasBeenShown = true
            trackers.forEach {
                it.trackImpression()
            }
        }
    }

    override fun onPlayed() {
        if (!hasCompleted) {
            hasCompleted = true
            trackers.forEach {
                it.trackComplete()
            }
        }
    }

    override fun onPaused() {
        trackers.forEach {
            it.trackPause()
        }
    }

    override fun onResumed() {
        if (!hasBeenResumed) {
            hasBeenResumed = true
            trackers.forEach {
                it.trackResume()
            }
        }
    }

    override fun onEnded() {
        if (!hasEnded) {
            hasEnded = true
            trackers.forEach {
                it.trackClose()
            }
        }
    }

    /**
     * Unlike onEnded, this is not guarded, so every call sends trackClose, even after onEnded has
     * already sent it.
     */
    override fun onStopped() {
        trackers.forEach {
            it.trackClose()
        }
    }

    override fun onSkipped() {
        trackers.forEach {
            it.trackSkip()
        }
    }

    override fun onBuffered() {
        if (!hasBuffered) {
            hasBuffered = true
            trackers.forEach {
                it.trackLoaded()
            }
        }
    }

    override fun onMuted() {
        if (!hasBeenMuted) {
            hasBeenMuted = true
            trackers.forEach {
                it.trackMute()
            }
        }
    }

    /**
     * Only sends unmute after a mute was sent; clearing the flag lets a later mute fire again.
     */
    override fun onUnmuted() {
        if (hasBeenMuted) {
            hasBeenMuted = false
            trackers.forEach {
                it.trackUnmute()
            }
        }
    }

    override fun onError() {
        trackers.forEach {
            it.trackError()
        }
    }

    override fun onClick() {
        trackers.forEach {
            it.trackClick()
        }
    }

    override fun onPlaybackReady() {
        trackers.forEach {
            it.trackPlaybackReady()
        }
    }

    /**
     * Exactly 0 counts as muted and any other value as unmuted; the flags in onMuted and onUnmuted
     * stop repeated volume changes from sending duplicates.
     */
    override fun onVolumeChanged(percent: Float) {
        if (percent == 0f) onMuted() else onUnmuted()
    }
}
