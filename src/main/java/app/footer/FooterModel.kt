/*
 * Builds footer settings from JSON. A null object yields the shared hidden EMPTY instance; any
 * other object gives a non-hidden model with up to two images taken from "images".
 */
package app.footer

import java.io.Serializable
import org.json.JSONObject

class FooterModel(
    val text: String? = null,
    var backgroundColor: String? = null,
    val minHeight: Int = 0,
    val image1: FooterImage? = null,
    val image2: FooterImage? = null,
    val hidden: Boolean = false,
) : Serializable {

    companion object {
        val EMPTY = FooterModel(hidden = true)

        fun parse(json: JSONObject?): FooterModel {
            if (json == null) {
                return empty()
            }

            var image1: FooterImage? = null
            var image2: FooterImage? = null
            if (json.has("images")) {
                val imagesArray = json.getJSONArray("images")
                if (imagesArray.length() > 0) {
                    // Each array entry must be a JSON object, or the cast throws. A missing nested
                    // "image" gives a null image.
                    image1 = FooterImage.parse((imagesArray.get(0) as JSONObject).optJSONObject("image"))
                }
                if (imagesArray.length() > 1) {
                    image2 = FooterImage.parse((imagesArray.get(1) as JSONObject).optJSONObject("image"))
                }
            }
            // optString returns an empty string, not null, for a missing key, so the parsed text
            // is never null. Only the background color is mapped back to null when empty.
            return FooterModel(
                json.optString("text"),
                json.optString("background_color").ifEmpty { null },
                json.optInt("min_height", 51),
                image1,
                image2
            )
        }

        fun empty(): FooterModel {
            return EMPTY
        }
    }
}
