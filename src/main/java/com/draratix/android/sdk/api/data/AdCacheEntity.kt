/*
 * Holds one cached VAST ad and converts it between JSON and memory. deserialize builds an entity
 * from its ad_id and then replays the whole string through updateFromJson, so a line written by
 * toJSONString restores the URL, the media URL and the VAST object. getParameters reports the ad
 * to the server and asks the shared CacheApi whether its media file has finished caching.
 */
package com.draratix.android.sdk.api.data

import androidx.annotation.Keep
import app.ads.preload.CacheApi
import app.util.AdWebViewClient.WebUtils
import app.vast.model.VastAd
import com.draratix.android.sdk.preload.Deserializable
import org.json.JSONObject

/**
 * A VAST ad in the cache. Its JSON ("ad_id", "url", "media_asset_url", "vast_ad") is what the
 * journal keeps and what the JavaScript core commits as the ad state.
 */
@Keep
class AdCacheEntity(val adId: String, private val cache: CacheApi) {
    /** The VAST tag URL. */
    var url: String? = null
    /**
     * Used by getParameters as the key to look up, or create, the matching asset entry in the
     * cache.
     */
    var mediaAssetURL: String? = null
    /**
     * Kept as raw JSON, so every read of hyprVastAd parses it again into a new VastAd.
     */
    private var vastAd: JSONObject? = null

    /** The parsed VAST ad, or null before the core has committed one. */
    val hyprVastAd: VastAd?
        get() = vastAd?.let { VastAd.parseString(it.toString()) }

    /** Takes the keys present in [adState]; absent keys keep their values. */
    fun updateFromJson(adState: String) {
        val json = JSONObject(adState)
        if (json.has("url")) url = WebUtils.getStringOrNull(json, "url")
        if (json.has("media_asset_url")) mediaAssetURL = WebUtils.getStringOrNull(json, "media_asset_url")
        // optJSONObject gives null for a value that is not an object, so a present but non-object
        // vast_ad clears the stored ad.
        if (json.has("vast_ad")) vastAd = json.optJSONObject("vast_ad")
    }

    /**
     * JSONObject.put with a null value drops the key, so unset fields are absent here and
     * updateFromJson leaves them unchanged on reload.
     */
    fun toJSONString(): String = JSONObject()
        .put("ad_id", adId)
        .put("url", url)
        .put("media_asset_url", mediaAssetURL)
        .put("vast_ad", vastAd)
        .toString()

    /** What the ad server is told about this cached ad. */
    suspend fun getParameters(): JSONObject? = JSONObject()
        .put("ad_id", adId)
        .put("url", url)
        .put("cache_complete", mediaAssetURL?.let { cache.getOrCreateAssetEntity(it).cacheComplete } ?: false)

    @Keep
    companion object : Deserializable<AdCacheEntity> {
        override fun deserialize(value: String, cache: CacheApi): AdCacheEntity =
            AdCacheEntity(JSONObject(value).getString("ad_id"), cache).apply { updateFromJson(value) }
    }
}
