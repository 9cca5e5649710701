/*
 * Parses script resource entries that VastAd.getOmidVerifications checks by URL, apiFramework and
 * browserOptional. Missing fields fall back to the opt getters' defaults instead of failing.
 */
package app.vast.model

import org.json.JSONArray

class JavaScriptResource(val url: String, val apiFramework: String, val browserOptional: Boolean) {
    constructor() : this("", "", false)

    companion object {
        fun parseList(array: JSONArray?): List<JavaScriptResource>{
            val list = mutableListOf<JavaScriptResource>()

            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    val url = json.optString("value")
                    val apiFramework = json.optString("apiFramework")
                    // optBoolean gives false when the key is absent, and a false value keeps the
                    // resource out of VastAd's OMID selection.
                    val browserOptional = json.optBoolean("browserOptional")
                    val javaScriptResource = JavaScriptResource(
                        url,
                        apiFramework,
                        browserOptional
                    )
                    list.add(javaScriptResource)
                }
            }

            return list
        }
    }
}
