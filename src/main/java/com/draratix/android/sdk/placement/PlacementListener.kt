/*
 * Declares the callbacks a placement's owner gets as an ad becomes available or not, expires,
 * starts, closes with a finished flag, or fails to display.
 */
package com.draratix.android.sdk.placement

import androidx.annotation.Keep
import com.draratix.android.sdk.core.DraraTixErrors

/**
 * Receives the load and show events of a [Placement].
 */
@Keep
interface PlacementListener {
    fun onAdAvailable(placement: Placement)

    fun onAdNotAvailable(placement: Placement)

    fun onAdExpired(placement: Placement)

    fun onAdStarted(placement: Placement)

    fun onAdClosed(placement: Placement, finished: Boolean)

    fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors)
}
