/*
 * Reports the MRAID ads that are currently preloaded, as one JSON entry per held web view with its
 * ad id, placement id and remaining hold time.
 */
package app.parameters

import app.ads.preload.MraidPreloadManager
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

internal class MraidPreloadParameterCollector(
    private val mraidController: MraidPreloadManager
) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject {
        val mraidAdsJsonObject = JSONObject()
        val preloadedMraidAdsJSONArray = JSONArray()

        // With nothing preloaded, an empty object is returned and the preloaded_mraid_ads key is
        // absent.
        if (mraidController.mraidWebViews.isEmpty()) {
            // No pre-loaded mraid ad
        } else {
            mraidController.mraidWebViews.forEach {
                val pair = JSONObject()
                pair.put("ad_id", it.adId)
                // The remaining hold time is read at the moment of collection, so it shrinks
                // between calls.
                pair.put("time_to_expiration", it.mraidPreloadHandler.getRemainingHoldTime())
                pair.put("placement_id", it.placementId)
                preloadedMraidAdsJSONArray.put(pair)
            }
            mraidAdsJsonObject.put("preloaded_mraid_ads", preloadedMraidAdsJSONArray)
        }

        return mraidAdsJsonObject
    }
}
