/*
 * Wraps a title and name read from a JSON object, forwarding the RequiredInfo members to a
 * RequiredInfoImpl.
 */
package app.offer.model

import org.json.JSONObject

internal class DateInfo(private val requiredInfo: RequiredInfo) : RequiredInfo {

    companion object Parser {

        /**
         * A missing Title or Name makes getString throw a JSONException, which this method does
         * not catch.
         */
        fun parse(jsonObject: JSONObject): DateInfo {
            val title = jsonObject.getString("Title")
            val name = jsonObject.getString("Name")

            return DateInfo(RequiredInfoImpl(title, name))
        }
    }

    override val name: String
        get() = requiredInfo.name

    override val title: String
        get() = requiredInfo.title
}
