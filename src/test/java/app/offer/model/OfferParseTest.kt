/*
 * Checks how Offer.parse turns offer JSON into typed content by its type field and how it reports
 * bad input. The error controller records each reported type, so tests can assert that valid
 * offers report none.
 */
package app.offer.model

import app.cache.store.ClientErrorType
import app.cache.store.ImageResult
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferParseTest {
    private val errors = mutableListOf<ClientErrorType>()
    private val errorController = object : ClientErrorControllerIf {
        override fun sendClientError(type: ClientErrorType, message: String, level: Int) {
            errors += type
        }
    }

    private fun parse(json: String) = Offer.parse(json, false, errorController)

    @Test
    fun eachTypeGetsItsOwnOffer() {
        val mraid = parse("""{"id":"m","type":"mraid","preload_player_url":"https://h/p"}""")
        val traffic = parse("""{"id":"w","type":"web_traffic","skip_proscenium":true}""")
        val vast = parse("""{"id":"v","type":"vast_video","allowed_orientation":"landscape"}""")

        assertEquals("https://h/p", ((mraid as ImageResult.Success).value as MraidAdContent).preloadPlayerUrl)
        assertTrue((traffic as ImageResult.Success).value is WebTrafficAd)
        val offer = (vast as ImageResult.Success).value
        assertEquals(Orientation.LANDSCAPE, offer.allowedOrientation)
        // No webview_timeout key was given, so 1200 is the value parse falls back to.
        assertEquals(1200, offer.webviewTimeout)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun offerWithoutIdFailsAndIsReported() {
        // With no id, parse yields a Failure, and the one recorded error is a JSON parsing
        // failure.
        assertTrue(parse("""{"type":"mraid"}""") is ImageResult.Failure)
        assertEquals(listOf(ClientErrorType.HYPRErrorTypeJSONParsingFailure), errors)
    }
}
