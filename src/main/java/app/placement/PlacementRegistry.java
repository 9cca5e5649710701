package app.placement;

import android.webkit.JavascriptInterface;

import com.draratix.android.sdk.placement.Placement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Registry of placements */
public interface PlacementRegistry {

    /**
     * Returns the placements that are currently registered.
     */
    @NotNull
    Set<PlacementImpl> getPlacements();

    /**
     * Registers the delegate that receives updates for the named placement.
     *
     * @param placementName The name of the placement
     * @param delegate      The object that receives the updates
     */
    void onPlacementUpdate(
            @NotNull String placementName,
            @NotNull PlacementImpl.PlacementDelegate delegate
    );

    /**
     * Returns the placement with the given name.
     */
    @NotNull
    Placement getPlacement(@NotNull String placementName);

    /**
     * Removes the placement with the given name.
     */
    void removePlacement(
            @NotNull String placementName
    );

    /**
     * Called from JavaScript when an ad load succeeded.
     */
    @JavascriptInterface
    void onLoadAdSuccess(@NotNull String placementName, boolean adAvailable);

    /**
     * Called from JavaScript when an ad load failed.
     */
    @JavascriptInterface
    void onLoadAdFailure(@NotNull String placementName, @NotNull String message);

    /**
     * Called from JavaScript when an ad was cleared.
     */
    @JavascriptInterface
    void onAdCleared(@NotNull String placementName);

    /**
     * Called from JavaScript when an ad expired.
     */
    @JavascriptInterface
    void onAdExpired(@NotNull String placementName);
}
