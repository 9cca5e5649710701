/*
 * Implementers override only the events they record, and the rest stay empty Java default methods.
 * trackProgress is the one event with a payload, a long whose unit isn't fixed here. No method
 * returns a value, so a caller can't tell whether an event was recorded.
 */
package app.webview.tracking;

/**
 * Receives the playback events of an ad. Every event does nothing unless a tracker overrides it.
 */
public interface MetricsSource {
    default void trackStart() {}
    default void trackFirstQuartile() {}
    default void trackMidpoint() {}
    default void trackThirdQuartile() {}
    default void trackComplete() {}
    default void trackPause() {}
    default void trackResume() {}
    default void trackSkip() {}
    default void trackClick() {}
    default void trackImpression() {}
    default void trackLoaded() {}
    default void trackPlaybackReady() {}
    default void trackBufferStart() {}
    default void trackBufferEnd() {}
    default void trackProgress(long progress) {}
    default void trackCreativeView() {}
    default void trackError() {}
    default void trackMute() {}
    default void trackUnmute() {}
    default void trackClose() {}
    default void trackViewable() {}
    default void trackNotViewable() {}
}
