// The host app: initializes DraraTix, then loads and shows each placement in turn, printing every callback.
package com.draratix.android.example

import android.app.Activity
import android.os.Bundle
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener

/**
 * Registers itself for both initialization and placement callbacks, so every SDK event for every
 * placement arrives in this one object.
 */
class ExampleActivity : Activity(), DraraTixIf.DraraTixInitializationListener, RewardedPlacementListener {
    /**
     * Placements still waiting to load; each is taken from the front when the previous ad closes.
     */
    private val queue = ArrayDeque<Placement>()

    /** Placements shown and closed so far. */
    var closed = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DraraTix.initialize(this, "example-distributor", "example-user", this)
    }

    override fun initializationComplete() {
        println("initializationComplete")
        // Sorting by name keeps the load order the same from run to run; next then starts the
        // first placement.
        queue += DraraTix.getPlacements().sortedBy { it.name }
        next()
    }

    override fun initializationFailed() = println("initializationFailed")

    /**
     * Takes the next placement, makes this activity its listener and loads it; once the queue is
     * empty, removeFirstOrNull returns null and the chain stops.
     */
    private fun next() = queue.removeFirstOrNull()?.setPlacementListener(this)?.loadAd()

    override fun onAdAvailable(placement: Placement) {
        println("onAdAvailable ${placement.name}")
        // Shows each ad as soon as it loads, so only one placement is in flight at a time.
        placement.showAd()
    }

    // No fill: showing it anyway opens the SDK's "no ads" screen.
    override fun onAdNotAvailable(placement: Placement) {
        println("onAdNotAvailable ${placement.name}")
        placement.showAd()
    }

    override fun onAdExpired(placement: Placement) = println("onAdExpired ${placement.name}")

    override fun onAdStarted(placement: Placement) = println("onAdStarted ${placement.name}")

    override fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int) =
        println("onAdRewarded ${placement.name}: $rewardQuantity $rewardText")

    override fun onAdClosed(placement: Placement, finished: Boolean) {
        println("onAdClosed ${placement.name} finished=$finished")
        // ExampleRun polls this count and stops when it reaches 6.
        closed++
        next()
    }

    override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) =
        println("onAdDisplayError ${placement.name}: $draraTixError")
}
