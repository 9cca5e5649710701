package app.parameters

import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Interface that marks a [ParameterCollectorIf] as a preloaded ads parameter provider.
 *
 * The interface provides default implementations of the methods declared in it, so a class
 * only has to declare that it implements [PreloadedAdsCollector] to gain access to these
 * convenience functions.
 *
 * The default implementations require the implementing class to be a [PreloadContext].
 */
interface PreloadedAdsCollector: ParameterCollectorIf {

    /**
     * Returns a [JSONArray] of all of the parameters of all of the ads in the cache.
     */
    suspend fun getAllAdParameters(): JSONArray {
        // Unchecked cast: an implementing class that is not a PreloadContext throws
        // ClassCastException here.
        val preloadContext = this as PreloadContext
        val returnArray = JSONArray()
        preloadContext.cacheManager.getAdCacheMap().forEach {
            // One entry per cached ad, in the map's iteration order; an empty cache gives an empty
            // array.
            returnArray.put(it.value.getParameters())
        }
        return returnArray
    }

    /**
     * Returns a [JSONArray] of the parameters of an ad with the matching [adId]. This
     * array will either have a length of zero or 1.
     */
    suspend fun getParametersForAd(adId: String): JSONArray {
        val preloadContext = this as PreloadContext
        val returnArray = JSONArray()
        // An unknown adId or null parameters leave the array empty, which is why its length is
        // only 0 or 1.
        preloadContext.cacheManager.getAdCacheMap()[adId]?.getParameters()?.let {
            returnArray.put(it)
        }
        return returnArray
    }

    /**
     * Return a JSON params object of all of the ads currently cached by an ad context.
     * The structure is as follows:
     * {
     *  "preloaded_ads":
     *      [
     *          CACHED_AD_PARAMS_1,
     *          CACHED_AD_PARAMS_2,
     *          ...
     *      ]
     * }
     *
     * "preloaded_ads" will be excluded from the list of collected parameters if and only if there
     * are no ads in the cache.
     */
    suspend fun collectPreloadedParameters(): JSONObject {
        val returnObject = JSONObject()
        getAllAdParameters().let {
            // Only publish the parameter if there are ads present in the cache.
            if(it.length() != 0) {
                returnObject.put("preloaded_ads", it)
            }
        }
        return returnObject
    }

    /**
     * Return a JSON params object for the ad with id [adId] from the cache.
     * The structure is as follows:
     * {
     *  "preloaded_ads":
     *      [
     *          CACHED_AD_PARAMS,
     *      ]
     * }
     */
    suspend fun collectAdParameters(adId: String): JSONObject {
        val returnObject = JSONObject()
        getParametersForAd(adId).let {
            // Only publish the parameter if the ad is present in the cache.
            if(it.length() != 0) {
                returnObject.put("preloaded_ads", it)
            }
        }
        return returnObject
    }
}
