/*
 * Parses video click entries, taking the type from each object's "name" key and the URL from its
 * "value" key. VastAd then selects ClickThrough and ClickTracking entries by that type.
 */
package app.vast.model

import org.json.JSONArray

class VideoClick(val type: String, val url: String) {
    constructor() : this("", "")

    companion object {
        fun parseList(array: JSONArray?): List<VideoClick>{
            val list = mutableListOf<VideoClick>()

            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    // Missing keys give empty strings, and VastAd skips clicks whose URLs are
                    // blank.
                    val type = json.optString("name")
                    val url = json.optString("value")
                    list.add(
                        VideoClick(
                            type,
                            url
                        )
                    )
                }
            }

            return list
        }
    }
}
