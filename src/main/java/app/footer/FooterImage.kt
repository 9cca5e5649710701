/*
 * Describes one footer image built from a JSON object. A null object gives null, and a missing
 * "portrait_url" makes getString throw JSONException. Height and width fall back to 15 when
 * absent.
 */
package app.footer

import app.util.AdWebViewClient
import java.io.Serializable
import org.json.JSONObject

class FooterImage(
    val portraitUrl: String,
    val height: Int,
    val width: Int,
    val link: String?,
) : Serializable {

    companion object {
        fun parse(json: JSONObject?): FooterImage? {
            if (json == null) {
                return null
            }

            return FooterImage(
                json.getString("portrait_url"),
                json.optInt("height", 15),
                json.optInt("width", 15),
                AdWebViewClient.WebUtils.getStringOrNull(json, "link")
            )
        }
    }
}
