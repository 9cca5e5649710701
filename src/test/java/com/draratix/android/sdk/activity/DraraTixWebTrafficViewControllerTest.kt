/*
 * Plays a rewarded web-traffic ad to the end against a stub server built from inline JSON. It
 * checks the order of the listener events and the requests the server received. play() starts the
 * server, points the SDK at it, shows the ad once it is available, and waits for the first event
 * other than "rewarded". The caller's use block then closes the server. @After shuts down the
 * shared controller and restores the default base URL.
 */
package com.draratix.android.sdk.activity

import com.draratix.android.example.Device
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DraraTixWebTrafficViewControllerTest {
    private val events = mutableListOf<String>()

    @After
    fun shutdown() {
        DraraTix.draraTixController?.shutdown()
        DraraTix.draraTixController = null
        DraraTixProperties.resetBaseUrlToDefault()
    }

    // Plays a web traffic ad without a catalog page (two pages of 3 s, a page-ready timeout of 3 s) to its close.
    private fun play(skipThankYouScreen: Boolean): AdServer = AdServer("""{ "placements": [ {
        "id": 1, "name": "wt", "type": "rewarded", "reward_text": "coins", "reward_quantity": 5,
        "ad": { "id": "wt-1", "type": "web_traffic", "reward_token": "reward-wt-1", "skip_proscenium": true,
                "skip_thank_you_screen": $skipThankYouScreen, "offer_initiation_timeout_in_seconds": 3 },
        "viewing": { "visit_length": 3, "maximum_page_load_wait_time_in_seconds": 10 },
        "web_traffic": { "minimum_visit_time_in_seconds": 3, "maximum_page_load_wait_time_in_seconds": 10,
                         "urls": [ { "url": "{{base}}/pages/one" }, { "url": "{{base}}/pages/two" } ] } } ] }""").start().also { server ->
        DraraTixProperties.baseUrl = server.baseUrl
        val listener = object : RewardedPlacementListener {
            override fun onAdAvailable(placement: Placement) = placement.showAd()
            override fun onAdNotAvailable(placement: Placement) { events += "notAvailable" }
            override fun onAdExpired(placement: Placement) {}
            override fun onAdStarted(placement: Placement) {}
            override fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int) { events += "rewarded" }
            override fun onAdClosed(placement: Placement, finished: Boolean) { events += "closed $finished" }
            override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) { events += "error" }
        }
        DraraTix.initialize(RuntimeEnvironment.getApplication(), "d", "u", object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() = DraraTix.getPlacement("wt").setPlacementListener(listener).loadAd()
            override fun initializationFailed() { events += "initializationFailed" }
        })
        // Waiting for any event other than "rewarded" also stops on a failure event, so a failing
        // run ends with that event in the list.
        Device.runUntil { events.any { it != "rewarded" } }
    }

    @Test
    fun startedWebTrafficEndsThePageReadyTimeout() = play(skipThankYouScreen = false).use { server ->
        assertEquals(listOf("rewarded", "closed true"), events)
        // No client error may mention pageReady, meaning the web traffic that started ended the
        // page-ready timeout.
        assertTrue(server.requests("/client_error_captures").none { "pageReady" in it.body })
    }

    @Test
    fun skippedThankYouScreenClosesFinished() = play(skipThankYouScreen = true).use { server ->
        assertEquals(listOf("rewarded", "closed true"), events)
        // Skipping the thank-you screen still posts exactly one completion.
        assertEquals(1, server.requests("/offer_completion/complete").size)
    }
}
