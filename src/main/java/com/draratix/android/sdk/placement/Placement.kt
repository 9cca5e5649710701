package com.draratix.android.sdk.placement

import androidx.annotation.Keep

/**
 * Base class for Ad Placement
 * Use either isAdAvailable or PlacementListener to check availability of the Placement.
 */
@Keep
interface Placement {

    /**
     * Name of the placement.
     * The Name is used to identify between different placements.
     */
    val name: String?

    /**
     * Type of the Placement
     */
    var type: PlacementType

    /**
     * Kept as interface constants so callers can pass Placement.REWARDED or Placement.INTERSTITIAL
     * where a placement name is expected.
     */
    companion object {
        /**
         * Name of the default rewarded placement.
         *
         * Deprecated due to support of multiple rewarded placements.
         */
        @Deprecated("""
      Deprecated due to support of multiple rewarded placements. 
      Use placement name provided by your ExampleAds account manager.""")
        /**
         * PlacementType.fromString matches enum names ignoring case, so this value resolves to
         * PlacementType.REWARDED.
         */
        const val REWARDED = "Rewarded"

        /**
         * Name of the default interstitial placement.
         *
         * Deprecated due to support of multiple interstitial placements.
         */
        @Deprecated("""
      Deprecated due to support of multiple interstitial placements. 
      Use placement name provided by your ExampleAds account manager.""")
        /**
         * Likewise, this value resolves to PlacementType.INTERSTITIAL through the case-insensitive
         * lookup.
         */
        const val INTERSTITIAL = "Interstitial"
    }

    /**
     * Sets the Placement Listener callback for tracking ad lifecycle events.
     */
    fun setPlacementListener(listener: PlacementListener?): Placement

    /**
     * This method will start fetching an Ad for this placement.
     */
    fun loadAd()

    /**
     * Synchronous call to check if this placement currently has an available Ad.
     *
     * @return boolean for the current availability on an ad
     */
    fun isAdAvailable(): Boolean

    /**
     * This method will start the presentation of an Ad for this placement.
     */
    fun showAd()

}
