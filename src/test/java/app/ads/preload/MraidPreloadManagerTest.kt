/*
 * Checks that an MRAID offer with a preload_player_url is loaded into a web view that is then
 * found again by its placement id. A local server returns a page whose script calls pageReady on
 * the JavaScript interface. The test parses the offer with Offer.parse, preloads and loads it,
 * then pumps the main looper until that call lands.
 */
package app.ads.preload

import android.os.Looper
import android.webkit.WebView
import app.cache.store.ClientErrorType
import app.cache.store.ImageResult
import app.offer.model.MraidAdContent
import app.offer.model.Offer
import app.power.PowerSaveModeListener
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidPreloadManagerTest {
    /**
     * Served as the player page; its inline script is what the final pageReadyCalled assertion
     * waits on.
     */
    private val page = "<html><script>AndroidOfferViewerJavascriptInterface.pageReady();</script></html>"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/player") { exchange ->
            val body = page.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val errors = object : ClientErrorControllerIf {
        override fun sendClientError(type: ClientErrorType, message: String, level: Int) {}
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun anMraidOfferWithAPreloadPlayerUrlIsPreloadedAndFoundByItsPlacement() {
        val json = JSONObject().put("id", "mraid-1").put("type", "mraid").put("webview_timeout", 30)
            .put("preload_player_url", "http://127.0.0.1:${server.address.port}/player")
        // The casts fail the test at once if parsing yields a Failure or a non-MRAID offer.
        val ad = (Offer.parse(json.toString(), true, errors) as ImageResult.Success).value as MraidAdContent
        val manager = MraidPreloadManager(
            RuntimeEnvironment.getApplication(),
            queryParams = object : ParameterCollectorIf {
                override suspend fun getParameters() = JSONObject()
            },
            clientErrorController = errors,
            powerSaveModeListener = object : PowerSaveModeListener {
                // Power saving is reported off, and the notify and unregister hooks do nothing.
                override val isPowerSaveMode = false
                override fun notifyWebView(webview: WebView) {}
                override fun unregisterReceiver() {}
            },
            assert = DefaultThreadAssert()
        )
        val placementId = 42L

        // findPreloadedWebView runs before preloading, so whatever is already preloaded for
        // placement 42, if anything, is passed in.
        val view = manager.preloadMraidAd(ad, "rewarded", placementId, manager.findPreloadedWebView(placementId))
        manager.loadAd(ad, "rewarded", "user=1", view)
        // Up to 100 rounds: each drains the main looper, then sleeps 20 ms while the page has not
        // reported ready, about 2 seconds of waiting at most.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view?.pageReadyCalled != true) Thread.sleep(20)
        }

        // assertSame shows the placement lookup returns the very view that was preloaded, not a
        // new one.
        assertSame(view, manager.findPreloadedWebView(placementId))
        assertTrue(view!!.pageReadyCalled)
    }
}
