/*
 * Holds the title text, color and size and the footer of the user info form. Each one is read from
 * a JSON object, with a default for any missing key.
 */
package app.offer.model

import app.footer.FooterModel
import org.json.JSONObject

internal class UserInfoForm(
    val title: String,
    titleColor: String,
    val titleSize: Int,
    val footer: FooterModel
) {
    companion object Parser {
        fun parse(obj: JSONObject): UserInfoForm {
            return try {
                UserInfoForm(
                    obj.optString("title", ""),
                    obj.optString("title_color", "FFFFFF"),
                    obj.optInt("title_size", 16),
                    FooterModel.parse(obj.optJSONObject("footer"))
                )
            } catch (e: Exception) {
                // Any exception, including one from FooterModel.parse, gives the same values that
                // createDefault builds.
                createDefault()
            }
        }

        fun createDefault(): UserInfoForm {
            return UserInfoForm("", "FFFFFF", 16, FooterModel.empty())
        }
    }
}
