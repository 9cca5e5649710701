/*
 * Implements MetricsSource with an empty body for each of its fifteen overrides, so every report,
 * from load and impression through the quartiles to completion, is discarded.
 */
package app.ads.noop;

import app.webview.tracking.MetricsSource;

/**
 * No-op implementation of {@link MetricsSource}.
 */
public final class NoOpAdListener implements MetricsSource {

    @Override public void trackPause() {}
    @Override public void trackBufferEnd() {}
    @Override public void trackThirdQuartile() {}
    @Override public void trackLoaded() {}
    @Override public void trackClick() {}
    @Override public void trackBufferStart() {}
    @Override public void trackResume() {}
    @Override public void trackSkip() {}
    @Override public void trackMidpoint() {}
    @Override public void trackFirstQuartile() {}
    @Override public void trackStart() {}
    @Override public void trackImpression() {}
    @Override public void trackComplete() {}
    @Override public void trackPlaybackReady() {}
    /**
     * Any progress value is accepted and dropped; with no fields, one instance can serve any
     * number of callers.
     */
    @Override public void trackProgress(long progress) {}
}
