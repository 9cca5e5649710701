/*
 * Parses viewable-impression entries, where "name" becomes the type that
 * VastAd.getViewableImpressionsByType groups on and "value" becomes the URL.
 */
package app.vast.model

import org.json.JSONArray

class ViewableImpression(val type: String, val url: String) {
    constructor() : this("", "")
    companion object {
        fun parseList(array: JSONArray?): List<ViewableImpression>{
            val list = mutableListOf<ViewableImpression>()

            // A null array yields an empty list, and entries with empty URLs are kept, since no
            // blank filter is applied downstream either.
            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    val type = json.optString("name")
                    val url = json.optString("value")
                    list.add(
                        ViewableImpression(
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
