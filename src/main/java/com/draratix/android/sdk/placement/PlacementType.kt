package com.draratix.android.sdk.placement

import androidx.annotation.Keep

/**
 * Type of an Ad Placement.
 */
@Keep
enum class PlacementType {
    /**
     * Rewarded placement type indicates that users may be rewarded for watching ads
     */
    REWARDED,

    /**
     * Interstitial placement type indicates that user would see the ad between moments of user-app interaction
     */
    INTERSTITIAL,

    /**
     * Placement type that is neither rewarded nor interstitial.
     */
    INVALID;

    companion object {
        /**
         * @throws IllegalArgumentException
         */
        internal fun fromString(type: String): PlacementType {
            for (placementType in values()) {
                // Case is ignored, so "rewarded" and "REWARDED" both match. "invalid" returns
                // INVALID rather than throwing.
                if (placementType.name.equals(type, ignoreCase = true)) {
                    return placementType
                }
            }
            // Reached for any other text, including an empty string.
            throw IllegalArgumentException("Invalid PlacementImpl Type.")
        }
    }
}
