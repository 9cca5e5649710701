/*
 * Builds an alert, with a title, a message and optional buttons that each hold a name and a
 * script, from a JSON string. The companion Parser reads the object, and the nested ButtonParser
 * turns its "buttons" array into a list.
 */
package app.offer.model

import app.util.AdWebViewClient
import org.json.JSONArray
import org.json.JSONObject

internal class Alert(
    val title: String?,
    val message: String?,
    val buttons: List<AlertButton>?
) {
    internal class AlertButton(
        val name: String?,
        val script: String?
    ) {
        companion object ButtonParser {
            /**
             * A null array yields null rather than an empty list, so callers can tell a missing
             * key from an empty one. An element that is not an object makes getJSONObject throw.
             */
            fun parseList(array: JSONArray?): List<AlertButton>? {
                array ?: return null
                return ArrayList<AlertButton>().apply {
                    repeat(array.length()) { i ->
                        val obj = array.getJSONObject(i)
                        add(
                            AlertButton(
                                AdWebViewClient.WebUtils.getStringOrNull(obj, "name"),
                                AdWebViewClient.WebUtils.getStringOrNull(obj, "script")
                            )
                        )
                    }
                }
            }
        }
    }

    internal companion object Parser {
        fun parse(jsonString: String): Alert {
            val alertJson = JSONObject(jsonString)
            return Alert(
                AdWebViewClient.WebUtils.getStringOrNull(alertJson, "title"),
                AdWebViewClient.WebUtils.getStringOrNull(alertJson, "message"),
                AlertButton.parseList(alertJson.optJSONArray("buttons"))
            )
        }
    }
}
