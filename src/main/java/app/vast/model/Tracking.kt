/*
 * Parses tracking entries (URL, event name and offset) that VastAd later groups into progress and
 * per-event URL maps.
 */
package app.vast.model

import org.json.JSONArray

class Tracking(val url: String, val event: String, val offset: Long) {
    constructor() : this("", "", 0)

    companion object {
        fun parseList(jsonArray: JSONArray?): List<Tracking> {
            val trackings = mutableListOf<Tracking>()

            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val tracking = jsonArray.getJSONObject(i)
                    val url = tracking.optString("value")
                    val event = tracking.optString("event")
                    // offset becomes 0 when absent; VastAd divides it by 1000 to bucket progress
                    // events by second.
                    trackings.add(Tracking(url, event, tracking.optLong("offset")))
                }
            }

            return trackings
        }
    }
}
