/*
 * Declares the methods a web page's JavaScript can call to ask native code for cache, tracking,
 * error and catalog-frame parameters, and whether low-power mode is on.
 */
package app.tracking;

import android.webkit.JavascriptInterface;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrackingJsInterface {
    /**
     * This method returns void, so its result can only reach the page through the named JavaScript
     * callback; the other parameter methods work the same way.
     */
    @JavascriptInterface
    void getCacheParams(@NotNull String context, @Nullable String placementName, @NotNull String callback);

    /**
     * The only method here that returns its answer directly.
     */
    @JavascriptInterface
    boolean getIsLowPowerEnabled();

    @JavascriptInterface
    void getTrackingParams(@NotNull String placement, @NotNull String trackingURL, @NotNull String callback);

    @JavascriptInterface
    void getErrorParams(@NotNull String errorAsString, @NotNull String callback);

    @JavascriptInterface
    void getCatalogFrameParams(@NotNull String placementName, @NotNull String callback);
}
