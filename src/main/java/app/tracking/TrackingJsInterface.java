package app.tracking;

import android.webkit.JavascriptInterface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Methods callable from page JavaScript in a WebView. All but getIsLowPowerEnabled return nothing
 * and take a callback string instead.
 */
public interface TrackingJsInterface {
    @JavascriptInterface
    void getCacheParams(@NotNull String url, @Nullable String headers, @NotNull String callback);

    @JavascriptInterface
    boolean getIsLowPowerEnabled();

    @JavascriptInterface
    void getTrackingParams(@NotNull String url, @NotNull String event, @NotNull String callback);

    @JavascriptInterface
    void getErrorParams(@NotNull String message, @NotNull String callback);

    @JavascriptInterface
    void getCatalogFrameParams(@NotNull String url, @NotNull String callback);
}
