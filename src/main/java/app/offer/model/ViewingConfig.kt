/*
 * Parses a viewing session's settings from a JSON string: its id, token, URLs, page-load scripts,
 * visit length, wait time, reward token and a probability. Most keys are read with opt calls and
 * default to empty or zero. The nested PageLoadJs, however, requires a "map" object whenever its
 * JSON is non-empty.
 */
package app.offer.model

import org.json.JSONObject

internal class ViewingConfig(
    val viewingId: String,
    val token: String,
    val urls: List<String>,
    val pageLoadJS: PageLoadJs,
    val visitLength: Int,
    val maximumPageLoadWaitTimeInSeconds: Int,
    val rewardToken: String,
    val probability: Float
) {
    internal class PageLoadJs(val js: MutableList<String>, val map: MutableMap<Int, Int>) {
        companion object Parser {
            fun parse(jsonString: String): PageLoadJs {
                // optString gives an empty string for a missing "page_load_js", so that case
                // arrives here and returns empty collections.
                if (jsonString.isEmpty()) {
                    return PageLoadJs(ArrayList(), HashMap())
                }
                val pageLoadJsObj = JSONObject(jsonString)
                val jsArray = ArrayList<String>()
                pageLoadJsObj.optJSONArray("js")?.let {
                    for (index in 0 until it.length()) {
                        jsArray.add(it.getString(index))
                    }
                }

                // Unlike "js", "map" is required: getJSONObject throws if it is missing.
                val mapObj = pageLoadJsObj.getJSONObject("map")
                val jsMap = HashMap<Int, Int>()
                for (key in mapObj.keys()) {
                    val value = mapObj.getInt(key)
                    // Keys must be decimal integers. A key like "a" makes toInt throw
                    // NumberFormatException, which parse does not catch.
                    jsMap[key.toInt()] = value
                }
                return PageLoadJs(jsArray, jsMap)
            }
        }
    }

    companion object Parser {
        fun parse(jsonString: String): ViewingConfig {
            val viewingJson = JSONObject(jsonString)
            val viewingId: String = viewingJson.optString("viewing_id", "")
            // optString without a fallback returns "" for a missing key.
            val token: String = viewingJson.optString("token")

            val urls: ArrayList<String> = ArrayList()
            viewingJson.optJSONArray("urls")?.let { urlsArray ->
                for (index in 0 until urlsArray.length()) {
                    urls.add(urlsArray.getString(index))
                }
            }

            val pageLoadJS = PageLoadJs.parse(viewingJson.optString("page_load_js"))
            val visitLength: Int = viewingJson.optInt("visit_length")

            val urlWaitTime: Int = viewingJson.optInt("maximum_page_load_wait_time_in_seconds")

            val rewardToken: String = viewingJson.optString("reward_token")
            val probability: Float =
                viewingJson.optDouble("probability_of_duration_update", -1.0).toFloat()
            return ViewingConfig(
                viewingId,
                token,
                urls,
                pageLoadJS,
                visitLength,
                urlWaitTime,
                rewardToken,
                probability
            )
        }
    }
}
