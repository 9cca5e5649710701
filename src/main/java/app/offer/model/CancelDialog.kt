/*
 * Parses the texts of a cancel confirmation dialog from a JSON string. All three keys are
 * required, and any problem becomes an ImageResult.Failure.
 */
package app.offer.model

import app.cache.store.ImageResult
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializable so it can be held inside an Offer, which is itself Serializable.
 */
internal class CancelDialog(
    val messageText: String,
    val exitText: String,
    val continueText: String
) : Serializable {

    companion object Parser {

        fun parse(value: String?): ImageResult<CancelDialog> {
            // Null or empty input fails without reaching the JSON parser.
            return if (value.isNullOrEmpty()) ImageResult.Failure("String is null or empty") else {
                try {
                    val dialogJson = JSONObject(value)
                    // getString throws on a missing key, so an object lacking message, exit or
                    // continue fails as a whole.
                    val messageText = dialogJson.getString("message")
                    val exitText = dialogJson.getString("exit")
                    val continueText = dialogJson.getString("continue")

                    ImageResult.Success(CancelDialog(messageText, exitText, continueText))
                } catch (e: JSONException) {
                    ImageResult.Failure("Exception parsing cancellation dialog", exception = e)
                }
            }
        }
    }
}
