package app.tracking

import app.controller.CoreWebView
import app.controller.JsEngine
import app.parameters.PreloadContext
import app.parameters.PreloadedAdsCollector
import app.util.AdWebViewClient.PageListener.WebUtils
import app.powersave.PowerSaveModeListener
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
) : ParameterController, CoroutineScope by scope + CoroutineName("ParameterControllerImpl"){

    init {
        (jsEngine as CoreWebView).addJavascriptInterface(this, "HYPRRequestParamListener")
    }

    @JavascriptInterface
    override fun getTrackingParams(placement: String, trackingURL: String, callback: String) {
        launch {
            WebUtils.evaluateScript(
                jsEngine,
                "$callback($placement, ${JSONObject.quote(trackingURL)}, ${baseParameters.getParameters()})"
            )
        }
    }

    @JavascriptInterface
    override fun getCatalogFrameParams(placementName: String, callback: String) {
        launch {
            WebUtils.evaluateScript(jsEngine, "$callback(${JSONObject.quote(placementName)}, ${baseParameters.getParameters()})")
        }
    }

    @JavascriptInterface
    override fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            WebUtils.evaluateScript(
                jsEngine,
                "$callback(${JSONObject.quote(errorAsString)}, ${baseParameters.getParameters()})"
            )
        }
    }

    @JavascriptInterface
    override fun getCacheParams(context: String, placementName: String?, callback: String) {
        launch {
            val resultJson = JSONObject()

            val vastParams = fetchParameters(placementName)
            WebUtils.mergeJson(resultJson, vastParams)

            val mraidParams = fetchPreloadedParameters()
            WebUtils.mergeJson(resultJson, mraidParams)

            // Both sources are fetched again only to be printed.
            val vastParamsAgain = fetchParameters(placementName)
            println(vastParamsAgain.toString())

            val mraidParamsAgain = fetchPreloadedParameters()
            println(mraidParamsAgain.toString())

            WebUtils.evaluateScript(jsEngine, "$callback(${JSONObject.quote(context)}, $resultJson)")
        }
    }

    @JavascriptInterface
    override fun getIsLowPowerEnabled(): Boolean {
        return powerSaveModeListener.isLowPowerEnabled()
    }

    suspend fun fetchParameters(placementName: String?): JSONObject {
        return if (placementName.isNullOrEmpty()) {
            vastParameters.getParameters()
        } else {
            (preloadedVastCache as PreloadContext).getPlacementParameters(placementName)
        }
    }

    suspend fun fetchPreloadedParameters(): JSONObject {
        return preloadedMraidParameters.getParameters()
    }
}
