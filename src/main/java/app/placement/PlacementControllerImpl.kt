/*
 * Keeps this app's placements in sync with a JavaScript placement controller in the JS engine.
 * onPlacementUpdate merges parsed placements into the set and defines HYPRPlacementController in
 * the engine. loadAd calls that object, so an update must be evaluated before any load. Results
 * come back through this object's JavaScript interface methods, which switch onto the main scope
 * to update a placement's availability and notify its listener.
 */
package app.placement

import app.controller.JsEngine
import app.parameters.CompositeParameterCollector
import app.parameters.RequestContextParameterCollector
import app.placement.PlacementImpl.PlacementDelegate
import app.util.AdWebViewClient.WebUtils

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface

import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.utility.DraraTixLog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("AddJavascriptInterface")
internal class PlacementControllerImpl(
    private val jsEngine: JsEngine,
    val queryParams: ParameterCollectorIf
) : PlacementRegistry, CoroutineScope {
    companion object {
        /**
         * Each array element is reserialized and parsed on its own. PlacementImpl has no equals
         * override here, so toSet drops nothing: two entries named a stay two objects, and the
         * merge adds the first and copies the second's type onto it.
         */
        fun parsePlacements(placementDelegate: PlacementDelegate, placementsJsonString: String): Set<PlacementImpl> {
            val placements = JSONArray(placementsJsonString)

            return (0 until placements.length()).map {
                PlacementImpl.fromJson(placementDelegate, placements[it].toString())
            }.toSet()
        }
    }

    /**
     * Makes launch in this class run in MainScope, on the main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()

    override val placements = mutableSetOf<PlacementImpl>()

    init {
        // JavaScript reaches the @JavascriptInterface methods below through this name.
        jsEngine.addJavascriptInterface(this, "HYPRPlacementListener")
    }

    /**
     * Existing objects are updated in place, so listeners already attached stay attached. Example:
     * with a stored, an update [a, b] gives a the new type and delegate and adds b. Stored
     * placements absent from the update are kept.
     */
    override fun onPlacementUpdate(placementsJsonString: String, placementDelegator: PlacementDelegate) {
        parsePlacements(placementDelegator, placementsJsonString)
            .forEach { updatedPlacement ->
                // Try to merge any new placements with any we've created already.
                // If it's already known to us, then all we need to update is
                // the type and the placement delegate.
                val placementMatch = placements.find { storedPlacement ->
                    storedPlacement.name == updatedPlacement.name
                }

                if (placementMatch == null) {
                    placements.add(updatedPlacement)
                } else {
                    placementMatch.type = updatedPlacement.type
                    placementMatch.placementDelegate = placementDelegator
                }
            }


        launch {
            // The JSON array string is inserted verbatim as the constructor argument.
            val js = "var HYPRPlacementController = new PlacementController($placementsJsonString);"

            jsEngine.evaluate(js)
        }
    }

    override fun getPlacement(placementName: String): Placement {
        var desiredPlacement = placements.find { it.name == placementName }

        // An unknown name gets a new stored placement, so later lookups, including those from the
        // callbacks below, return that same object.
        if (desiredPlacement == null) {
            desiredPlacement = WebUtils.createPlacement(placementName) as PlacementImpl
            placements.add(desiredPlacement)
        }

        return desiredPlacement
    }

    // Asks the JS placement controller to load an ad for the given placement.
    override fun loadAd(placementName: String) {
        launch {
            // Caller parameters are combined with a request-context collector tagged
            // inventoryCheck; the map's string form becomes the second JS argument.
            val parameterMap = CompositeParameterCollector(queryParams, RequestContextParameterCollector("inventoryCheck")).getParameters()
            val json = parameterMap.toString()
            // quote makes the name an escaped JS string literal.
            val js = "HYPRPlacementController.loadAd(${JSONObject.quote(placementName)}, $json)"
            jsEngine.evaluate(js)
        }
    }

    @JavascriptInterface
    override fun onLoadAdSuccess(placementName: String, available: Boolean) {
        launch {
            val placement = getPlacement(placementName) as PlacementImpl
            val placementListener = placement.listener
            // The flag is set before the listener runs, so a listener calling isAdAvailable sees
            // the new value; with no listener only the flag changes.
            placement.adAvailable = available
            if (available) {
                placementListener?.onAdAvailable(placement)
            } else {
                placementListener?.onAdNotAvailable(placement)
            }
        }
    }

    @JavascriptInterface
    override fun onLoadAdFailure(placementName: String, error:String) {
        launch {
            DraraTixLog.d("onLoadAdFailure - $error")
            val placement = getPlacement(placementName) as PlacementImpl
            // A failed load counts as no ad: the flag drops and the listener gets
            // onAdNotAvailable.
            placement.adAvailable = false
            placement.listener?.onAdNotAvailable(placement)
        }
    }

    @JavascriptInterface
    override fun onAdCleared(placementName: String) {
        launch {
            DraraTixLog.d("onAdCleared - $placementName")
            val placement = getPlacement(placementName) as PlacementImpl
            // Only the flag is cleared; no listener callback fires.
            placement.adAvailable = false
        }
    }

    @JavascriptInterface
    override fun onAdExpired(placementName: String) {
        launch {
            DraraTixLog.d("onAdExpired - $placementName")
            val placement = getPlacement(placementName) as PlacementImpl
            placement.adAvailable = false
            placement.listener?.onAdExpired(placement)
        }
    }
}
