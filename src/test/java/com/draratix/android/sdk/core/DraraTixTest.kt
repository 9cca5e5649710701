/*
 * Tests the SDK entry object on several paths: argument checks, the fallback placement before
 * initialization, the cool-off after a failed initialization, consent set during initialization,
 * core script errors, and the screen size sent in ad requests. Some tests run against a stub ad
 * server; others place a cached core script that initialization loads instead. The entry object
 * keeps static state: the controller, the session factory, the last failure time and the base URL.
 * @After resets all of it; otherwise a failure recorded in one test would put the next test inside
 * the cool-off window.
 */
package com.draratix.android.sdk.core

import android.content.Context
import android.os.Looper
import app.controller.SessionCreator
import app.controller.SessionFactory
import com.draratix.android.example.Device
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DraraTixTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val initListener = object : DraraTixIf.DraraTixInitializationListener {
        override fun initializationComplete() { events += "complete" }
        override fun initializationFailed() { events += "failed" }
    }

    @After
    fun reset() {
        DraraTix.draraTixController?.shutdown()
        DraraTix.draraTixController = null
        DraraTix.factory = SessionFactory()
        DraraTix.lastFailureTime = -1L
        DraraTixProperties.resetBaseUrlToDefault()
    }

    // A cached core, kept by recording the current SDK build version.
    private fun cacheCore(script: String) {
        context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE).edit()
            .putInt("sdk_build_version", 235).commit()
        // mkdirs comes first because writeText does not create missing parent directories.
        File(context.filesDir, "draraTix_js").mkdirs()
        File(context.filesDir, "draraTix_js/draraTix_sdk_core.js").writeText(script)
    }

    @Test
    fun nullIdsThrowOnTheCallersThread() {
        // Both checks throw on the caller's thread, before any listener callback.
        assertThrows(IllegalStateException::class.java) { DraraTix.initialize(context, "d", null, initListener) }
        assertThrows(IllegalStateException::class.java) { DraraTix.initialize(context, null, "u", initListener) }
    }

    @Test
    fun fallbackPlacementBeforeInitialization() {
        val placement = DraraTix.getPlacement("x").setPlacementListener(object : PlacementListener {
            override fun onAdAvailable(placement: Placement) { events += "available" }
            override fun onAdNotAvailable(placement: Placement) { events += "notAvailable" }
            override fun onAdExpired(placement: Placement) { events += "expired" }
            override fun onAdStarted(placement: Placement) { events += "started" }
            override fun onAdClosed(placement: Placement, finished: Boolean) { events += "closed $finished" }
            override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) { events += "error" }
        })
        placement.loadAd()
        placement.showAd()

        assertEquals("x", placement.name)
        // Without initialization, loading reports not available. Showing then yields started, a
        // display error and a close with finished false, in that order.
        assertEquals(listOf("notAvailable", "started", "error", "closed false"), events)
    }

    @Test
    fun failedInitializationStartsTheCoolOffWindow() {
        // A core script that throws when evaluated makes initialization fail.
        cacheCore("null.x;")
        var sessions = 0
        // Wraps the real factory so the test can count the sessions it creates.
        DraraTix.factory = object : SessionCreator {
            override fun createSession(context: Context, distributorId: String, userId: String, consentStatus: ConsentStatus) =
                SessionFactory().createSession(context, distributorId, userId, consentStatus).also { sessions++ }
        }

        DraraTix.initialize(context, "d", "u", initListener)
        // Polls up to 500 times, 10 ms apart, idling the main looper each time, which gives the
        // failure callback about 5 s.
        for (i in 0 until 500) {
            if (events.isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf("failed"), events)
        assertEquals(DraraTixState.NOT_INITIALIZED, DraraTix.getInitializationState())

        // A second initialize inside the cool-off window must not create a session. It answers
        // failed only after COOL_OFF_RESPONSE_DELAY of looper time has passed.
        DraraTix.initialize(context, "d", "u", initListener)
        // Lets the launched call reach its delay without moving the clock.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // There is still only one failure, because the delay has not yet passed on the looper
        // clock.
        assertEquals(listOf("failed"), events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DraraTix.COOL_OFF_RESPONSE_DELAY))
        assertEquals(listOf("failed", "failed"), events)
        // Only the first attempt created a session.
        assertEquals(1, sessions)
    }

    @Test
    fun consentSetWhileInitializingReachesTheServer() = AdServer(File("stubs/server/ads.json")).start().use { server ->
        DraraTixProperties.baseUrl = server.baseUrl
        DraraTix.initialize(context, "d", "u", initListener)
        // Consent is set only once the state is INITIALIZING, so it arrives while initialization
        // is still under way.
        Device.runUntil { DraraTix.getInitializationState() == DraraTixState.INITIALIZING }
        DraraTix.setConsentStatus(ConsentStatus.CONSENT_GIVEN)
        Device.runUntil { events.isNotEmpty() }

        assertEquals(listOf("complete"), events)
        // The init request must carry the consent value that was set during initialization.
        assertEquals(ConsentStatus.CONSENT_GIVEN.consent, server.requests("/sdk/init").single().json().getInt("consent_status"))
    }

    @Test
    fun coreErrorWhileInitializingFailsIt() {
        // The script loads cleanly and defines InitializationController, whose initialize throws.
        // The error therefore comes from inside initialization, not from loading the script.
        cacheCore("function InitializationController() {}\nInitializationController.prototype.initialize = function () { null.x; };")
        DraraTix.initialize(context, "d", "u", initListener)
        Device.runUntil { events.isNotEmpty() }

        assertEquals(listOf("failed"), events)
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-xhdpi")
    fun adRequestsGiveTheScreenInDp() = AdServer(File("stubs/server/ads.json")).start().use { server ->
        DraraTixProperties.baseUrl = server.baseUrl
        DraraTix.initialize(context, "d", "u", initListener)
        Device.runUntil { events.isNotEmpty() }
        DraraTix.getPlacement("html").loadAd()
        Device.runUntil { server.requests("/sdk/ad").isNotEmpty() }

        val request = server.requests("/sdk/ad").single().json()
        assertEquals(320, request.getInt("screen_width"))
        assertEquals(470, request.getInt("screen_height"))
    }
}
