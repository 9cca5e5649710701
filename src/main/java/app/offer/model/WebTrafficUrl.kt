/*
 * Parses one URL entry, its address and the scripts to run on page load, from a JSON string into
 * an ImageResult.
 */
package app.offer.model

import app.cache.store.ImageResult
import org.json.JSONException
import org.json.JSONObject

internal class WebTrafficUrl(val url: String, val onPageLoadJS: MutableList<String>) {
    companion object Parser {
        fun parse(urlString: String?): ImageResult<WebTrafficUrl> {
            // Null or empty input fails with code 0. Malformed JSON or a missing "url" key fails
            // with code 1 from the catch.
            if (urlString.isNullOrEmpty()) return ImageResult.Failure("Webtraffic URL json is null or empty", 0, null)
            return try {
                val json = JSONObject(urlString)
                val url = json.getString("url")
                val onPageLoadJs = ArrayList<String>()
                // A missing "on_page_load_js" array gives an empty script list.
                json.optJSONArray("on_page_load_js")?.let {
                    for (i in 0 until it.length()) {
                        onPageLoadJs.add(it.getString(i))
                    }
                }
                ImageResult.Success(WebTrafficUrl(url, onPageLoadJs))
            } catch (e: JSONException) {
                ImageResult.Failure("JSON Exception parsing Webtraffic URL.", 1, e)
            }
        }
    }
}
