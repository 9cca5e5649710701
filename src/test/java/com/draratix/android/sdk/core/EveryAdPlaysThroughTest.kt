/*
 * Plays every placement the stub ad server offers, one after another, and checks both the
 * callbacks the app sees and the requests the server logged. initializationComplete sorts the
 * placements by name, gives each the same listener, queues them and loads the first. The listener
 * shows an ad as soon as availability is reported and loads the next queued placement on each
 * close, so loads never overlap. Device.runUntil pumps until six closes or an initialization
 * failure, and then the event list and the server's request log are compared. The @After step
 * resets the shared controller and base URL for the next test.
 */
package com.draratix.android.sdk.core

import com.draratix.android.example.Device
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EveryAdPlaysThroughTest {
    /**
     * Every listener callback appends one line here; the final assertion compares the whole list,
     * so both order and count matter.
     */
    private val events = mutableListOf<String>()
    private val queue = ArrayDeque<Placement>()
    private val listener = object : RewardedPlacementListener {
        override fun onAdAvailable(placement: Placement) { events += "available ${placement.name}"; placement.showAd() }
        // showAd is called even without an ad; the expected events show the nofill placement still
        // starting, then closing with finished false.
        override fun onAdNotAvailable(placement: Placement) { events += "notAvailable ${placement.name}"; placement.showAd() }
        override fun onAdExpired(placement: Placement) { events += "expired ${placement.name}" }
        override fun onAdStarted(placement: Placement) { events += "started ${placement.name}" }
        override fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int) {
            events += "rewarded ${placement.name} $rewardQuantity $rewardText"
        }
        override fun onAdClosed(placement: Placement, finished: Boolean) {
            events += "closed ${placement.name} $finished"
            // The next load waits for this close, so only one ad plays at a time; after the last
            // placement removeFirstOrNull gives null and nothing more is loaded.
            queue.removeFirstOrNull()?.loadAd()
        }
        override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) { events += "error ${placement.name}" }
    }

    @After
    fun shutdown() {
        // The controller field is nullable, hence the ?.; clearing it and restoring the default
        // base URL keep this run's controller and server address out of later tests.
        DraraTix.draraTixController?.shutdown()
        DraraTix.draraTixController = null
        DraraTixProperties.resetBaseUrlToDefault()
    }

    @Test
    fun everyPlacementLoadsShowsAndCloses() = AdServer(File("stubs/server/ads.json")).start().use { server ->
        DraraTixProperties.baseUrl = server.baseUrl
        DraraTix.initialize(RuntimeEnvironment.getApplication(), "d", "u", object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() {
                // Sorting by name fixes the order html, mraid, nofill, survey, video, web_traffic
                // that the expected list relies on; onEach attaches the listener before any
                // placement loads.
                queue += DraraTix.getPlacements().sortedBy { it.name }.onEach { it.setPlacementListener(listener) }
                queue.removeFirst().loadAd()
            }
            override fun initializationFailed() { events += "initializationFailed" }
        })

        // Six is one close per placement; an initialization failure also ends the wait, and the
        // event assertion then fails.
        Device.runUntil { events.count { it.startsWith("closed") } == 6 || "initializationFailed" in events }

        assertEquals(listOf(
            "available html", "started html", "closed html true",
            "available mraid", "started mraid", "closed mraid true",
            "notAvailable nofill", "started nofill", "closed nofill false",
            "available survey", "started survey", "rewarded survey 20 coins", "closed survey true",
            "available video", "started video", "rewarded video 10 coins", "closed video true",
            "available web_traffic", "started web_traffic", "rewarded web_traffic 5 coins", "closed web_traffic true"
        ), events)
        val progress = server.requests("/ad_progress").map { it.json() }
        // optString does not throw when a body lacks a state, and such a body matches neither
        // count.
        assertEquals(5, progress.count { it.optString("state") == "completed" })
        assertEquals(5, progress.count { it.optString("state") == "payout_complete" })
        assertEquals("1990-01-01", server.requests("/sdk/user_info").single().json().getString("dob"))
        assertEquals(2, server.requests("/viewings").count { it.method == "POST" })
        assertTrue(server.requests("/viewings/viewing-").any { it.json().getString("duration") == "10" })
        // The path doubles as the assertion message, so a failure names the endpoint that was
        // never requested.
        listOf("/pixel/vast/impression", "/pixel/vast/complete", "/pixel/web_traffic/impression", "/events/web_traffic_visit")
            .forEach { assertTrue(it, server.requests(it).isNotEmpty()) }
    }
}
