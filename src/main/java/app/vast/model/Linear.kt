/*
 * Holds a linear creative's timing, tracking entries and clicks. parse fills it from a JSON object
 * and falls back to an all-default instance when the object is null.
 */
package app.vast.model

import org.json.JSONObject

class Linear(
    val duration: Long = 0,
    val skipOffset: Long = 0,
    mediaFile: MediaFile = MediaFile(),
    val trackings: List<Tracking> = mutableListOf(),
    val videoClicks: List<VideoClick> = mutableListOf()
) {

    companion object {
        /**
         * Duration and skipoffset become 0 when absent, and VastAd treats a zero skip offset as
         * not skippable.
         */
        fun parse(json: JSONObject?): Linear {
            return if (json != null) {
                Linear(
                    json.optLong("Duration"),
                    json.optLong("skipoffset"),
                    MediaFile.parse(json.opt("MediaFile") as JSONObject?),
                    Tracking.parseList(json.optJSONArray("Trackings")),
                    VideoClick.parseList(json.optJSONArray("VideoClicks"))
                )
            } else {
                Linear()
            }
        }
    }
}
