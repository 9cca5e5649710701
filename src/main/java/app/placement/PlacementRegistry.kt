package app.placement

import android.webkit.JavascriptInterface

import com.draratix.android.sdk.placement.Placement

/** Registry of placements */
internal interface PlacementRegistry {

    /**
     * Returns the placements that are currently registered.
     */
    val placements: MutableSet<PlacementImpl>

    /**
     * Registers the delegate that receives updates for the given placements.
     *
     * @param placementsJsonString The placements, as a JSON array
     * @param delegate      The object that receives the updates
     */
    fun onPlacementUpdate(
            placementsJsonString: String,
            delegate: PlacementImpl.PlacementDelegate
    )

    /**
     * Returns the placement with the given name.
     */
    fun getPlacement(placementName: String): Placement

    /**
     * Asks the core to load an ad for the named placement.
     */
    fun loadAd(
            placementName: String
    )

    /**
     * Called from JavaScript when an ad load succeeded.
     */
    @JavascriptInterface
    fun onLoadAdSuccess(placementName: String, adAvailable: Boolean)

    /**
     * Called from JavaScript when an ad load failed.
     */
    @JavascriptInterface
    fun onLoadAdFailure(placementName: String, message: String)

    /**
     * Called from JavaScript when an ad was cleared.
     */
    @JavascriptInterface
    fun onAdCleared(placementName: String)

    /**
     * Called from JavaScript when an ad expired.
     */
    @JavascriptInterface
    fun onAdExpired(placementName: String)
}
