/*
 * Covers two paths of the MRAID view controller. The first turns a parsed calendar event into an
 * insert Intent. The second runs a full load and show of an MRAID placement against a stub ad
 * server. That test initializes the SDK with the stub's base URL and shows the ad as soon as it is
 * available. It waits until the presentation holds a view controller, then adds a JavaScript
 * bridge to the shown WebView to capture presentation-change events. The @After hook shuts down
 * the shared controller and restores the base URL so no global state carries over between tests.
 */
package com.draratix.android.sdk.activity

import android.content.Intent
import android.provider.CalendarContract
import android.webkit.JavascriptInterface
import app.cache.store.ImageResult
import app.offer.model.CalendarEvent
import app.util.PresentationHolder
import com.draratix.android.example.Device
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import java.io.File
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DraraTixMraidViewControllerTest {
    @After
    fun shutdown() {
        DraraTix.draraTixController?.shutdown()
        DraraTix.draraTixController = null
        DraraTixProperties.resetBaseUrlToDefault()
    }

    @Test
    fun calendarEventBecomesInsertIntent() {
        // The end time has no seconds field. The cast fails the test if parsing does not return
        // Success.
        val event = CalendarEvent.parse(
            """{"summary": "Launch", "location": "Berlin", "start": "2024-03-24T09:00:00+01:00",
               "end": "2024-03-24T10:30+01:00", "transparency": "transparent",
               "recurrence": {"frequency": "weekly", "interval": 2, "daysInWeek": [1, 3],
                              "expires": "2024-06-01T00:00:00Z"}}"""
        ) as ImageResult.Success

        val intent = DraraTixMraidViewController.createCalendarIntent(event.value)

        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("vnd.android.cursor.item/event", intent.type)
        assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Berlin", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // Begin and end differ by 5,400,000 ms, the 90 minutes between the two times in the JSON.
        assertEquals(1711267200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1711272600000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // A "transparent" event maps to the free availability.
        assertEquals(
            CalendarContract.Events.AVAILABILITY_FREE,
            intent.getIntExtra(CalendarContract.Events.AVAILABILITY, -1)
        )
        // Frequency and interval become FREQ and INTERVAL, the expiry becomes UNTIL in UTC basic
        // form, and the day numbers 1 and 3 become MO and WE.
        assertEquals(
            "FREQ=WEEKLY;INTERVAL=2;UNTIL=20240601T000000Z;BYDAY=MO,WE",
            intent.getStringExtra(CalendarContract.Events.RRULE)
        )
    }

    @Test
    fun preloadedMraidAdHearsItsPresentationEvents() = AdServer(File("stubs/server/ads.json")).start().use { server ->
        DraraTixProperties.baseUrl = server.baseUrl
        val closed = mutableListOf<Boolean>()
        val listener = object : PlacementListener {
            override fun onAdAvailable(placement: Placement) = placement.showAd()
            override fun onAdNotAvailable(placement: Placement) {}
            override fun onAdExpired(placement: Placement) {}
            override fun onAdStarted(placement: Placement) {}
            override fun onAdClosed(placement: Placement, finished: Boolean) { closed += finished }
            override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) {}
        }
        DraraTix.initialize(RuntimeEnvironment.getApplication(), "d", "u", object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() = DraraTix.getPlacement("mraid").setPlacementListener(listener).loadAd()
            override fun initializationFailed() {}
        })
        Device.runUntil { PresentationHolder.adSession?.baseViewController != null }

        // The page on screen listens for the presentation changes, as a creative does.
        val states = Collections.synchronizedList(mutableListOf<String>())
        // The WebView can only be reached once the session holds a base view controller, which the
        // wait above ensures.
        val shown = PresentationHolder.adSession!!.baseViewController!!.webView
        shown.addJavascriptInterface(object {
            @JavascriptInterface fun changed(state: String) { states += state }
        }, "presentation")
        // The listener forwards each event's detail string to the bridge object registered under
        // the name "presentation".
        shown.evaluateJavascript("addEventListener('hyprAdPresentationChanged', function (e) { presentation.changed(e.detail); });", null)
        Device.runUntil { closed.isNotEmpty() }

        // There must be one close, and it must be finished. No request to the player endpoint is
        // allowed, so the preloaded ad is shown without fetching a player. "ad_closed" must be
        // among the captured states.
        assertEquals(listOf(true), closed)
        assertTrue(server.requests("/embedded_offers/player").isEmpty())
        assertTrue(states.contains("ad_closed"))
    }
}
