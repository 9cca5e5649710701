/*
 * A single-select required field: it takes its name and title from a wrapped RequiredInfo and adds
 * the list of label/value choices.
 */
package app.offer.model

import org.json.JSONObject

internal class ValuesRequiredInfo(
    private val requiredInfo: RequiredInfo,
    val values: List<LabelValue>
) : RequiredInfo {
    override val name: String
        get() = requiredInfo.name
    override val title: String
        get() = requiredInfo.title

    companion object {
        fun parse(jsonObject: JSONObject): ValuesRequiredInfo {
            return ValuesRequiredInfo(
                RequiredInfoImpl(jsonObject.getString("Title"), jsonObject.getString("Name")),
                ArrayList<LabelValue>().apply {
                    // A missing "Values" array gives an empty choice list. A malformed element
                    // makes LabelValue.parse throw, and the exception leaves parse.
                    val valuesArray = jsonObject.optJSONArray("Values")
                    valuesArray?.let {
                        repeat(it.length()) { i ->
                            add(LabelValue.parse(valuesArray[i].toString()))
                        }
                    }
                }
            )
        }
    }
}
