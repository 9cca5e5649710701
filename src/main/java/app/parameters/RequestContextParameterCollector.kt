/*
 * Returns a JSON object holding only the request context string, given at construction, under the
 * "context" key.
 */
package app.parameters

import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

class RequestContextParameterCollector(private val requestContext: String) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject {
        // A new object is built on every call, so a caller's edits never carry into later results.
        val outJson = JSONObject()
        outJson.put("context",requestContext)
        return outJson
    }
}
