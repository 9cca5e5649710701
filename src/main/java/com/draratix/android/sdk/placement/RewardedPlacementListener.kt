/*
 * Extends the placement callbacks with one that carries the reward text and quantity.
 */
package com.draratix.android.sdk.placement

import androidx.annotation.Keep

/**
 * A [PlacementListener] that is also told when the user earned a reward.
 */
@Keep
interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int)
}
