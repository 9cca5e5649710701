/*
 * Parses a JSON string into session options: forVideo must be present as a boolean or JSONObject
 * throws, while customData is read through getStringOrNull and may be null.
 */
package app.ads.noop

import app.util.AdWebViewClient
import org.json.JSONObject

class OmAdSessionParams(
    val forVideo: Boolean,
    val customData: String?,
) {
    companion object {
        fun fromJson(jsonString: String): OmAdSessionParams {
            val instance = JSONObject(jsonString)
            return OmAdSessionParams(
                forVideo = instance.getBoolean("forVideo"),
                customData = AdWebViewClient.WebUtils.getStringOrNull(instance, "customData")
            )
        }
    }
}
