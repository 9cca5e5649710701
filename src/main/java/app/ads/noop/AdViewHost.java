package app.ads.noop;

import app.webview.tracking.MetricsSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the ad session handle, the views attached to it and creates its trackers.
 */
public interface AdViewHost {

    void attachView(@NotNull android.view.View v);
    void detachView();
    void attachOverlay(@NotNull android.view.View v,
                              @NotNull a.c.a.a.a.d.g purpose,
                              @Nullable String reason);
    void dismissOverlay();
    /**
     * Always returns a tracker, never null.
     */
    @NotNull MetricsSource createTracker(float duration, float volume);

    /**
     * May return null; setAdHandle accepts null too.
     */
    @Nullable a.c.a.a.a.d.b getAdHandle();
    void setAdHandle(@Nullable a.c.a.a.a.d.b session);
}
