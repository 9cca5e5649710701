/*
 * Supplies a MetricsSource whose every tracking callback, progress included, has an empty body, so
 * any event reported through it is dropped and nothing changes.
 */
package app.ads.noop;

import app.webview.tracking.MetricsSource;

/** No-op implementation of {@link MetricsSource}. */
public final class NoOpAdEventListener implements MetricsSource {
    @Override public void trackComplete() {}
    @Override public void trackPause() {}
    @Override public void trackBufferStart() {}
    @Override public void trackImpression() {}
    @Override public void trackResume() {}
    @Override public void trackSkip() {}
    @Override public void trackClick() {}
    @Override public void trackPlaybackReady() {}
    @Override public void trackLoaded() {}
    @Override public void trackFirstQuartile() {}
    @Override public void trackMidpoint() {}
    @Override public void trackThirdQuartile() {}
    @Override public void trackBufferEnd() {}
    @Override public void trackStart() {}
    /**
     * Any progress value, zero or negative included, is ignored; the class has no fields, so calls
     * leave no state behind.
     */
    @Override public void trackProgress(long progress) {}
}
