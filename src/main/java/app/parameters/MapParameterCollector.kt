/*
 * Builds a new JSONObject on every call from the map given at construction; for example, a="1" and
 * b=null yield {"a":"1"}, and an empty map yields {}.
 */
package app.parameters

import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/**
 * Collects the entries of [parameters]; a null value leaves its key out.
 */
class MapParameterCollector(private val parameters: Map<String, String?>) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject {
        val outJson = JSONObject()
        parameters.forEach { (key, value) -> outJson.put(key, value) }
        return outJson
    }
}
