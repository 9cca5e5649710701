/*
 * Reads a numeric question's settings from JSON. Title and Name are required, and the hint, range
 * and error text fall back to defaults when absent.
 */
package app.offer.model

import org.json.JSONObject

internal class NumberInfo(
    private val requiredInfo: RequiredInfo,
    val hint: String,
    val minValue: Int,
    val maxValue: Int,
    val invalidAnswerMsg: String
) : RequiredInfo {

    companion object Parser {
        fun parse(jsonObject: JSONObject): NumberInfo {
            val title = jsonObject.getString("Title")
            val name = jsonObject.getString("Name")
            val hint = jsonObject.optString("hint", "-")
            // optInt returns the given default when the key is missing or not numeric, which gives
            // a 0 to 199 range.
            val minValue = jsonObject.optInt("min", 0)
            val maxValue = jsonObject.optInt("max", 199)
            // The default message is built from the parsed bounds. With min 5, max 20 and no
            // custom text, it reads "Please enter a number between 5 and 20."
            val invalidAnswerMessage = jsonObject.optString(
                "invalid_answer_message",
                "Please enter a number between $minValue and $maxValue."
            )

            return NumberInfo(
                RequiredInfoImpl(title, name),
                hint,
                minValue,
                maxValue,
                invalidAnswerMessage
            )
        }
    }

    override val name: String
        get() = requiredInfo.name

    override val title: String
        get() = requiredInfo.title
}
