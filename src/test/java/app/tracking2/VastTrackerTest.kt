/*
 * Checks that a VastTracker inside a CompositeTracker sends only the ClickTracking URL on a click,
 * and not the ClickThrough URL. A loopback server puts each requested path on a queue. The ad's
 * linear holds both click kinds, and onError() runs before onClick().
 */
package app.tracking2

import app.vast.model.Linear
import app.vast.model.VastAd
import app.vast.model.VideoClick
import app.webview.tracking.CompositeTracker
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastTrackerTest {
    @Test
    fun aClickSendsTheClickTrackingPixel() {
        val requested = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { requested += it.requestURI.path; it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val clicks = listOf(VideoClick("ClickThrough", "$base/advertiser"), VideoClick("ClickTracking", "$base/click"))
        val ad = VastAd(listOf(), Linear(videoClicks = clicks), listOf(), listOf())
        val tracker = CompositeTracker().apply { addTracker(VastTracker(ad, NetworkController(), DefaultThreadAssert())) }

        tracker.onError()
        tracker.onClick()

        // poll waits up to 10 s for a request and returns null if none arrives, which fails the
        // check. The queue is first-in first-out, so a request to /advertiser that arrived first
        // would also fail it.
        assertEquals("/click", requested.poll(10, TimeUnit.SECONDS))
        server.stop(0)
    }
}
