/*
 * Parses a JSON object into a label/value pair; getString throws if either the "Label" or the
 * "Value" key is missing.
 */
package app.offer.model

import org.json.JSONObject

internal class LabelValue(
    val label: String,
    val value: String
) {
    companion object Parser {
        fun parse(jsonString: String): LabelValue {
            val jsonObject = JSONObject(jsonString)
            return LabelValue(jsonObject.getString("Label"), jsonObject.getString("Value"))
        }
    }
}
