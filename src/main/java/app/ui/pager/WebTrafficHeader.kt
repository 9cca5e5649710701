/*
 * Holds the text and styling settings for a paged web-traffic header as a Serializable value, and
 * builds one from JSON. Parsing either reads every field from JSON keys or, when no JSON object is
 * given, falls back to a fixed set of defaults. Text fields in the defaults carry HTML font
 * markup. countDownText holds a %s placeholder that the header presenter later fills with the
 * remaining time through String.format.
 */
package app.ui.pager

import app.util.AdWebViewClient.WebUtils
import org.json.JSONObject
import java.io.Serializable

/**
 * Web Traffic data object
 */
data class WebTrafficHeader (
    val bgColor: String,
    val titleText: String,
    val nextButtonText: String,
    val finishButtonText: String,
    val countDownText: String,
    val finishButtonMinWidth: Int,
    val finishButtonMinHeight: Int,
    val nextButtonMinWidth: Int,
    val nextButtonMinHeight: Int,
    val nextButtonColor: String,
    val finishButtonColor: String,
    val pageIndicatorColor: String,
    val pageIndicatorSelectedColor: String,
    val minimumHeaderHeight: Int,
    val closeButtonColor: String,
    val chevronColor: String,
    val spinnerColor: String?
) : Serializable {
    /**
     * Naming the companion Parser still lets callers write WebTrafficHeader.fromJson(json).
     */
    companion object Parser {
        /**
         * fromJson Parses a json object into a WebTrafficHeader data object
         *
         * @return WebTrafficHeader object inflated from json
         */
        fun fromJson(json: JSONObject?) : WebTrafficHeader {
            // Only a null json selects the defaults in the run block. A non-null object that lacks
            // any required key, or has one of the wrong type, makes getString, getInt or
            // getJSONObject throw JSONException instead of falling back. spinner_tint_color is the
            // only optional key, read through WebUtils.getStringOrNull, which is why spinnerColor
            // is the only nullable field.
            return json?.let {
                // Arguments are positional and must follow the constructor order. Minimum sizes
                // come from nested objects: for example, "next_button_minimum_size": {"width": 60,
                // "height": 20} gives nextButtonMinWidth 60 and nextButtonMinHeight 20.
                WebTrafficHeader(
                    it.getString("header_background_color"),
                    it.getString("title_text"),
                    it.getString("next_button_text"),
                    it.getString("finish_button_text"),
                    it.getString("countdown_text"),
                    it.getJSONObject("finish_button_minimum_size").getInt("width"),
                    it.getJSONObject("finish_button_minimum_size").getInt("height"),
                    it.getJSONObject("next_button_minimum_size").getInt("width"),
                    it.getJSONObject("next_button_minimum_size").getInt("height"),
                    it.getString("next_button_color"),
                    it.getString("finish_button_color"),
                    it.getString("page_indicator_color"),
                    it.getString("page_indicator_color_selected"),
                    it.getInt("minimum_header_height"),
                    it.getString("close_button_color"),
                    it.getString("chevron_color"),
                    WebUtils.getStringOrNull(it,"spinner_tint_color")
                )
            } ?: run {
                // hard -coded defaults
                WebTrafficHeader(
                    "D9D9D9",
                    "<font color='#3a3a3a'>Some websites</font>",
                    "<font color='#ffffff'>Next</font>",
                    "<font color='#ffffff'>Finish</font>",
                    "<font color='#5D5D5D'><b>%s</b></font>",
                    60,
                    20,
                    60,
                    20,
                    "527FBD",
                    "527FBD",
                    "AAAAAA",
                    "527FBD",
                    55,
                    "5D5D5D",
                    "ffffff",
                    "737373"
                )
            }
        }
    }
}
