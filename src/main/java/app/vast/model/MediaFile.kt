/*
 * Builds a MediaFile from a JSON object's value, type, width and height, using empty strings and
 * zeros for missing keys or a null object.
 */
package app.vast.model

import org.json.JSONObject

class MediaFile(url: String = "", type: String = "", width: Long = 0, height: Long = 0) {

    companion object {
        fun parse(json: JSONObject?): MediaFile {
            return if (json != null) {
                MediaFile(json.optString("value"),
                    json.optString("type"),
                    json.optLong("width"),
                    json.optLong("height"))
            } else {
                MediaFile()
            }
        }
    }
}
