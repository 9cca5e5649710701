/*
 * Exposes a JavaScript bridge so page scripts can request tracking, catalog, error and cache
 * parameter sets. Each request method returns at once, then in a coroutine gathers JSON parameters
 * and answers by evaluating a call to the named JavaScript callback, passing quoted strings and
 * the JSON. Only the low-power query answers synchronously, as a return value.
 */
package app.tracking

import app.controller.JsEngine
import app.parameters.PreloadedAdsCollector
import app.power.PowerSaveModeListener
import app.util.AdWebViewClient.WebUtils
import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import com.draratix.android.sdk.model.ParameterCollectorIf
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject

@SuppressLint("AddJavascriptInterface")
class ParameterControllerImpl(
    val jsEngine: JsEngine,
    val baseParameters: ParameterCollectorIf,
    val vastParameters: ParameterCollectorIf,
    val preloadedMraidParameters: ParameterCollectorIf,
    val preloadedVastCache: PreloadedAdsCollector,
    val powerSaveModeListener: PowerSaveModeListener,
    scope: CoroutineScope
) : TrackingJsInterface, CoroutineScope by scope + CoroutineName("ParameterControllerImpl"){

    init {
        // Registration happens during construction, so scripts can reach the bridge under this
        // name as soon as the object exists.
        jsEngine.addJavascriptInterface(this, "HYPRRequestParamListener")
    }

    @JavascriptInterface
    override fun getTrackingParams(placement: String, trackingURL: String, callback: String) {
        // Work runs on this class's scope, which is the injected scope plus a coroutine name, so
        // the JavaScript caller gets nothing back directly and must wait for the callback.
        launch {
            // JSONObject.quote turns each string into an escaped, double-quoted literal, while the
            // parameters object is inlined as a JSON object literal.
            jsEngine.evaluate(
                "$callback(${JSONObject.quote(placement)}, ${JSONObject.quote(trackingURL)}, ${baseParameters.getParameters()})"
            )
        }
    }

    @JavascriptInterface
    override fun getCatalogFrameParams(placementName: String, callback: String) {
        launch {
            jsEngine.evaluate("$callback(${JSONObject.quote(placementName)}, ${baseParameters.getParameters()})")
        }
    }

    @JavascriptInterface
    override fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            jsEngine.evaluate(
                "$callback(${JSONObject.quote(errorAsString)}, ${baseParameters.getParameters()})"
            )
        }
    }

    @JavascriptInterface
    override fun getCacheParams(context: String, placementName: String?, callback: String) {
        launch {
            val resultJson = JSONObject()

            // Both parameter sets are merged into one object, VAST first and then preloaded MRAID.
            val vastParams = fetchParameters(placementName)
            WebUtils.addAllJson(resultJson, vastParams)

            val mraidParams = fetchPreloadedParameters()
            WebUtils.addAllJson(resultJson, mraidParams)

            // Both sources are fetched again only to be printed.
            val vastParamsAgain = fetchParameters(placementName)
            println(vastParamsAgain.toString())

            val mraidParamsAgain = fetchPreloadedParameters()
            println(mraidParamsAgain.toString())

            jsEngine.evaluate("$callback(${JSONObject.quote(context)}, $resultJson)")
        }
    }

    @JavascriptInterface
    override fun getIsLowPowerEnabled(): Boolean {
        // Answered on the calling thread with the listener's current value, with no coroutine
        // involved.
        return powerSaveModeListener.isPowerSaveMode
    }

    suspend fun fetchParameters(placementName: String?): JSONObject {
        // A null or empty placement falls back to the general VAST parameters; for example "" uses
        // vastParameters, while "banner" uses preloadedVastCache.collectAdParameters("banner").
        return if (placementName.isNullOrEmpty()) {
            vastParameters.getParameters()
        } else {
            preloadedVastCache.collectAdParameters(placementName)
        }
    }

    suspend fun fetchPreloadedParameters(): JSONObject {
        return preloadedMraidParameters.getParameters()
    }
}
