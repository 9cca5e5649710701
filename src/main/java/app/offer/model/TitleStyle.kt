/*
 * Reads a title's text, colour and size from JSON, using fixed defaults for any missing key.
 */
package app.offer.model

import org.json.JSONException
import org.json.JSONObject

internal class TitleStyle(
    val title: String,
    val titleColor: String,
    val titleSize: Int
) {

    companion object Parser {

        fun parse(json: JSONObject): TitleStyle {
            return try {
                val title = json.optString(
                    "title",
                    "This ad is not available based on your response. Tap close or the back key to continue."
                )
                val titleColor = json.optString("title_color", "#282828")
                val titleSize = json.optInt("title_size", 18)
                TitleStyle(title, titleColor, titleSize)
            } catch (e: JSONException) {
                // On a JSONException, the same defaults are used through createDefault.
                createDefault()
            }
        }

        /**
         * These three values duplicate the fallbacks in parse, so a change to one should be made
         * to both.
         */
        fun createDefault(): TitleStyle {
            return TitleStyle(
                "This ad is not available based on your response. Tap close or the back key to continue.",
                "#282828",
                18
            )
        }
    }
}
