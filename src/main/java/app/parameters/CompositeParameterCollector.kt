package app.parameters

import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/**
 * A composite node of [ParameterCollectorIf] objects. Starting from this node
 * in the tree will recursively collect from all children of the variable-length array of
 * collectors of which this collector is composed.
 *
 * As its name suggests, this collector collects from all of its children and merges the
 * results, returning the merged result in its own [getParameters] method. The current
 * implementation uses [WebUtils.addAllJson] to merge the results of each child.
 */
class CompositeParameterCollector(private vararg val collectors: ParameterCollectorIf) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject {
        // With no children this empty object is returned unchanged.
        val outJson = JSONObject()
        collectors.forEach {
            // Children are awaited one at a time, in constructor order, so each merge sees all
            // earlier results.
            WebUtils.addAllJson(outJson, it.getParameters())
        }
        return outJson
    }
}
