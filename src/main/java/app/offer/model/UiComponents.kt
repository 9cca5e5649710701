/*
 * Holds the UI settings for the no-ad title and the user info form, parsed from an optional JSON
 * string. A section whose key is absent gets its own default. Null input or malformed JSON gives
 * defaults for both sections instead of raising a JSONException.
 */
package app.offer.model

import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException
import org.json.JSONObject

internal class UiComponents(
    val noAd: TitleStyle,
    val userInfoForm: UserInfoForm
) {

    companion object Parser {
        fun parse(jsonString: String?): UiComponents {
            if (jsonString == null) {
                return UiComponents(
                    TitleStyle.createDefault(),
                    UserInfoForm.createDefault()
                )
            }
            try {
                val json = JSONObject(jsonString)

                // has() checks only that the key is present. A value that is not an object makes
                // getJSONObject throw, which sends the whole result to defaults and discards any
                // section already parsed.
                val userInfoForm = if (json.has("user_info_form")) {
                    UserInfoForm.parse(json.getJSONObject("user_info_form"))
                } else {
                    UserInfoForm.createDefault()
                }

                val noAd = if (json.has("no_ad")) {
                    TitleStyle.parse(json.getJSONObject("no_ad"))
                } else {
                    TitleStyle.createDefault()
                }

                return UiComponents(
                    noAd,
                    userInfoForm
                )
            } catch (e: JSONException) {
                DraraTixLog.e("Exception parsing UI Components")
                return UiComponents(
                    TitleStyle.createDefault(),
                    UserInfoForm.createDefault()
                )
            }
        }
    }
}
