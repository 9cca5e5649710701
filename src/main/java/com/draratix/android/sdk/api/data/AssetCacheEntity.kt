/*
 * Records one cached media file: which ad ids use it, whether its download completed, how often
 * caching failed, its length and its last cache date. serialize and deserialize move the whole
 * record to and from a JSON string. updateFromJson only adds the ad id found in an ad state.
 */
package com.draratix.android.sdk.api.data

import androidx.annotation.Keep
import app.ads.preload.CacheApi
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.preload.Deserializable
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A media file in the cache and the ads that use it.
 */
@Keep
class AssetCacheEntity(val assetUrl: String) {
    /**
     * A concurrent key set, so ad ids can be added from several threads while serialize copies it
     * with toList, and a repeated id is stored once.
     */
    val adsToPreloadIdSet: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var cacheComplete: Boolean = false
    var assetCachingFailures: Int = 0
    var length: Long = 0
    var lastCacheDate: String? = null

    /** An ad state that names its ad ("ad_id") links that ad to this asset. */
    fun updateFromJson(adState: String) {
        WebUtils.getStringOrNull(JSONObject(adState), "ad_id")?.let { adsToPreloadIdSet.add(it) }
    }

    @Keep
    companion object : Deserializable<AssetCacheEntity> {
        fun serialize(entity: AssetCacheEntity): String = JSONObject()
            .put("asset_url", entity.assetUrl)
            .put("ads", JSONArray(entity.adsToPreloadIdSet.toList()))
            .put("cache_complete", entity.cacheComplete)
            .put("caching_failures", entity.assetCachingFailures)
            .put("length", entity.length)
            .put("last_cache_date", entity.lastCacheDate)
            .toString()

        override fun deserialize(value: String, cache: CacheApi): AssetCacheEntity {
            val json = JSONObject(value)
            return AssetCacheEntity(json.getString("asset_url")).apply {
                // A missing "ads" array leaves the set empty, and the opt getters below fall back
                // to false, zero or null for absent keys.
                json.optJSONArray("ads")?.let { ads -> for (i in 0 until ads.length()) adsToPreloadIdSet.add(ads.getString(i)) }
                cacheComplete = json.optBoolean("cache_complete")
                assetCachingFailures = json.optInt("caching_failures")
                length = json.optLong("length")
                lastCacheDate = WebUtils.getStringOrNull(json, "last_cache_date")
            }
        }
    }
}
