/*
 * Builds AdVerification entries from a JSON array, each combining a vendor name, its parsed script
 * resources, its tracking entries and optional verification parameters. The nested lists are
 * handed to the JavaScriptResource and Tracking parsers.
 */
package app.vast.model

import app.util.AdWebViewClient.WebUtils
import org.json.JSONArray

class AdVerification(val vendor: String,
                     val javascriptResources: List<JavaScriptResource>,
                     val trackings: List<Tracking>,
                     val verificationParameters: String?) {
    companion object {
        fun parseList(array: JSONArray?): List<AdVerification>{
            val list = mutableListOf<AdVerification>()

            // A null array yields an empty list rather than an error, while an element that is not
            // an object makes getJSONObject throw.
            if (array != null) {
                for (i in 0 until array.length()) {
                    val json = array.getJSONObject(i)
                    val vendor = json.optString("vendor")
                    val javascriptResources =
                        JavaScriptResource.parseList(json.optJSONArray("JavaScriptResources"))
                    val trackings = Tracking.parseList(json.optJSONArray("Trackings"))
                    // Stays null when the VerificationParameters object is missing or is not an
                    // object.
                    val verificationParameters =
                        json.optJSONObject("VerificationParameters")?.let {
                            WebUtils.getStringOrNull(it, "value")
                        }
                    list.add(AdVerification(vendor, javascriptResources, trackings, verificationParameters))
                }
            }

            return list
        }
    }
}
