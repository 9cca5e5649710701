/*
 * Parses a calendar recurrence rule from a JSON string into text fields and numeric arrays stored
 * as ShortArray. Numbers are read as doubles and narrowed through Int to Short. Missing or
 * unreadable arrays become empty instead of failing the rule.
 */
package app.offer.model

import app.cache.store.ImageResult
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RepeatRule(
    val frequency: String?,
    val interval: Short,
    val expires: String?,
    exceptionDates: String?,
    val daysInWeek: ShortArray,
    val daysInMonth: ShortArray,
    val daysInYear: ShortArray,
    weeksInMonth: ShortArray,
    val monthsInYear: ShortArray
) {

    companion object Parser {

        fun parse(value: String?): ImageResult<RepeatRule> {
            // Null input fails up front, and CalendarEvent relies on this to fail an event whose
            // recurrence text is null.
            if (value == null) {
                return ImageResult.Failure("Calendar repeat rule JSON is null")
            }

            return try {
                val repeatRule = JSONObject(value)

                val frequency: String? = WebUtils.getStringOrNull(repeatRule, "frequency")
                // optDouble gives NaN for a missing key, and NaN.toInt() is 0, so interval
                // defaults to 0. A value of 2.7 becomes 2, and 70000 wraps to 4464 when narrowed
                // to Short.
                val interval: Short = repeatRule.optDouble("interval").toInt().toShort()
                val expires: String? = WebUtils.getStringOrNull(repeatRule, "expires")
                val exceptionDates: String? = WebUtils.getStringOrNull(repeatRule, "exceptionDates")
                // Each array is read independently, and a missing key passes null, which yields an
                // empty array.
                val daysInWeek: ShortArray = parseShortArray(repeatRule.optJSONArray("daysInWeek"))
                val daysInMonth: ShortArray = parseShortArray(repeatRule.optJSONArray("daysInMonth"))
                val daysInYear: ShortArray = parseShortArray(repeatRule.optJSONArray("daysInYear"))
                val weeksInMonth: ShortArray = parseShortArray(repeatRule.optJSONArray("weeksInMonth"))
                val monthsInYear: ShortArray =
                    parseShortArray(repeatRule.optJSONArray("monthsInYear"))

                ImageResult.Success(
                    RepeatRule(
                        frequency,
                        interval,
                        expires,
                        exceptionDates,
                        daysInWeek,
                        daysInMonth,
                        daysInYear,
                        weeksInMonth,
                        monthsInYear
                    )
                )
            } catch (e: JSONException) {
                ImageResult.Failure("Exception parsing calendar repeat rule.", exception = e)
            }
        }

        /**
         * Narrows every element the same way as interval. One unreadable element discards the
         * whole array, so [1, "x", 3] gives an empty array, not [1, 3].
         */
        fun parseShortArray(jsonArray: JSONArray?): ShortArray {
            if (jsonArray == null) {
                return shortArrayOf()
            }
            return try {
                ShortArray(jsonArray.length()) { jsonArray.getDouble(it).toInt().toShort() }
            } catch (e: JSONException) {
                DraraTixLog.e("Exception parsing JSON array")
                return shortArrayOf()
            }
        }
    }
}
