/*
 * Describes a field the user must supply and parses it from JSON by dispatching on the "Type" key
 * to a type-specific parser. parseRequiredInfoList runs parseRequiredInfo on each array element
 * and stops at the first failure, so the list is all or nothing. Results come back as ImageResult
 * values rather than thrown exceptions.
 */
package app.offer.model

import app.cache.store.ImageResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal interface RequiredInfo {
    val name: String
    val title: String

    enum class RequiredInfoType {
        Date,
        SingleSelectSet,
        NaturalNumber
    }

    @Suppress("TooGenericExceptionCaught")
    companion object RequiredInfoParser {
        fun parseRequiredInfo(jsonString: String): ImageResult<RequiredInfo> {
            return try {
                val jsonObject = JSONObject(jsonString)
                // valueOf is case-sensitive and throws for an unknown name such as "date"; the
                // broad catch below turns that into a Failure with code 0.
                val type = RequiredInfoType.valueOf(jsonObject.getString("Type"))
                val requiredInfo = when (type) {
                    RequiredInfoType.SingleSelectSet -> ValuesRequiredInfo.parse(jsonObject)
                    RequiredInfoType.Date -> DateInfo.parse(jsonObject)
                    RequiredInfoType.NaturalNumber -> NumberInfo.parse(jsonObject)
                }

                ImageResult.Success(requiredInfo)
            } catch (e: Exception) {
                ImageResult.Failure("Exception parsing required information.", 0, e)
            }
        }

        fun parseRequiredInfoList(jsonString: String?): ImageResult<List<RequiredInfo>> {
            // Null or empty input fails with code 0 before any JSON parsing.
            if (jsonString.isNullOrEmpty()) return ImageResult.Failure("No required info to parse.", 0, null)
            try {
                val requiredInfoArray = JSONArray(jsonString)

                val requiredInfo = mutableListOf<RequiredInfo>()
                repeat(requiredInfoArray.length()) { i ->
                    when (val requiredInfoResult =
                        parseRequiredInfo(requiredInfoArray[i].toString())) {
                        is ImageResult.Success -> requiredInfo.add(requiredInfoResult.value)
                        is ImageResult.Failure -> return ImageResult.Failure(
                            requiredInfoResult.message,
                            requiredInfoResult.code,
                            requiredInfoResult.exception
                        )
                    }
                }
                return ImageResult.Success(requiredInfo)
            } catch (e: JSONException) {
                return ImageResult.Failure("Exception parsing required information.", 1, e)
            }
        }
    }
}
