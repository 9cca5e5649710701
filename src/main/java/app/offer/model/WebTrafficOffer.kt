/*
 * Parses a web traffic offer from JSON. Required fields are checked in order, and the first
 * problem comes back as an ImageResult.Failure with a code. URLs are parsed one at a time through
 * WebTrafficUrl.parse, which can reject a single entry without failing the offer.
 */
package app.offer.model

import app.cache.store.ImageResult
import org.json.JSONException
import org.json.JSONObject

internal class WebTrafficOffer(
    val completionUrl: String,
    val viewingId: String,
    val minimumVisitTimeInSeconds: Int,
    val maximumPageLoadWaitTimeInSeconds: Int,
    val urls: List<WebTrafficUrl>
) {
    companion object Parser {
        fun parse(jsonString: String?): ImageResult<WebTrafficOffer> {
            // Codes used here: 0 for null input or malformed JSON, 1 for an empty viewing id, 2
            // for an empty completion URL, and 5 for either non-positive time.
            if (jsonString == null) return ImageResult.Failure("Webtraffic offer has no json to parse", 0, null)
            return try {
                val json = JSONObject(jsonString)
                // getString throws when the key is missing, which lands in the catch as code 0.
                // Only a value that is present but empty reaches the code-1 check.
                val viewingId = json.getString("viewing_id")
                if (viewingId.isEmpty()) return ImageResult.Failure(
                    "Webtraffic Viewing ID invalid",
                    1,
                    null
                )
                val completionUrl = json.getString("completion_url")
                if (completionUrl.isEmpty()) return ImageResult.Failure(
                    "Webtraffic completion url is empty",
                    2,
                    null
                )
                // optInt gives 0 for a missing or non-numeric value, so an absent key fails the
                // check below instead of throwing.
                val minimumVisitTimeInSeconds = json.optInt("minimum_visit_time_in_seconds")
                if (minimumVisitTimeInSeconds <= 0) return ImageResult.Failure(
                    "Webtraffic minimum visit wait time is invalid",
                    5,
                    null
                )
                val maximumPageLoadWaitTimeInSeconds =
                    json.optInt("maximum_page_load_wait_time_in_seconds")
                if (maximumPageLoadWaitTimeInSeconds <= 0) return ImageResult.Failure(
                    "Webtraffic maximum page load wait time is invalid",
                    5,
                    null
                )
                // URLs that fail to parse are skipped
                val urls = ArrayList<WebTrafficUrl>()
                // A missing "urls" array still gives a successful offer with no URLs.
                json.optJSONArray("urls")?.let {
                    for (i in 0 until it.length()) {
                        when (val urlResult = WebTrafficUrl.parse(it.getString(i))) {
                            is ImageResult.Success -> urls.add(urlResult.value)
                            else -> {}
                        }
                    }
                }

                ImageResult.Success(
                    WebTrafficOffer(
                        completionUrl, viewingId, minimumVisitTimeInSeconds,
                        maximumPageLoadWaitTimeInSeconds, urls
                    )
                )
            } catch (e: JSONException) {
                ImageResult.Failure("JSON Exception parsing webtraffic offer", 0, e)
            }
        }
    }
}
