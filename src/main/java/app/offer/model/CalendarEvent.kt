/*
 * Builds a CalendarEvent from a JSON string, reading eight optional text fields and, when a
 * recurrence key exists, a nested RepeatRule through RepeatRule.Parser. Results come back as
 * ImageResult, so callers branch on Success or Failure instead of catching exceptions.
 */
package app.offer.model

import app.cache.store.ImageResult
import app.util.AdWebViewClient.WebUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds parsed event values. Every field may be null, and recurrence stays null when the JSON has
 * no recurrence key.
 */
internal class CalendarEvent(
    val id: String?,
    val description: String?,
    val location: String?,
    val summary: String?,
    val start: String?,
    val end: String?,
    val status: String?,
    val transparency: String?,
    val recurrence: RepeatRule?
) {

    companion object Parser {

        fun parse(jsonString: String): ImageResult<CalendarEvent> {
            return try {
                val event = JSONObject(jsonString)
                val id: String? = WebUtils.getStringOrNull(event, "id")
                val description: String? = WebUtils.getStringOrNull(event, "description")
                val location: String? = WebUtils.getStringOrNull(event, "location")
                val summary: String? = WebUtils.getStringOrNull(event, "summary")
                val start: String? = WebUtils.getStringOrNull(event, "start")
                val end: String? = WebUtils.getStringOrNull(event, "end")
                val status: String? = WebUtils.getStringOrNull(event, "status")
                val transparency: String? = WebUtils.getStringOrNull(event, "transparency")
                var repeatRule: RepeatRule? = null
                // A recurrence key is parsed strictly. If its string lookup yields null,
                // RepeatRule.parse returns Failure, and that fails the whole event instead of just
                // dropping the rule.
                if (event.has("recurrence")) {
                    val repeatRuleString: String? = WebUtils.getStringOrNull(event, "recurrence")
                    // The early Failure returned here carries no exception, unlike the
                    // JSONException path below.
                    when (val repeat = RepeatRule.Parser.parse(repeatRuleString)) {
                        is ImageResult.Success -> repeatRule = repeat.value
                        is ImageResult.Failure -> return ImageResult.Failure("Exception parsing repeat rule.")
                    }
                }

                ImageResult.Success(
                    CalendarEvent(
                        id,
                        description,
                        location,
                        summary,
                        start,
                        end,
                        status,
                        transparency,
                        repeatRule
                    )
                )
            } catch (e: JSONException) {
                // Malformed event JSON ends here, with the cause kept on the Failure.
                ImageResult.Failure("Exception parsing calendar event.", exception = e)
            }
        }
    }
}
