/*
 * Declares the VAST cache's operations in one interface: saving and loading the ad and asset
 * journals separately, linking assets to the ads that use them, cancelling downloads, and removing
 * entries. The populate methods parse a journal's JSON into a map, and restoreCacheState takes one
 * map of each kind. Most calls suspend; the map look-ups, getOrCreateAdCacheEntity, the populate
 * methods and close do not.
 */
package app.ads.preload

import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import org.json.JSONObject

/**
 * The VAST ad and asset caches: ads are keyed by adId, assets by their URL.
 */
interface CacheApi {
    fun getAdCacheMap(): Map<String, AdCacheEntity>
    fun restoreCacheState(adCache: Map<String, AdCacheEntity>, assetCache: Map<String, AssetCacheEntity>)
    suspend fun getOrCreateAssetEntity(url: String): AssetCacheEntity
    suspend fun addAdIdToAsset(assetUrl: String, adId: String)
    fun getAssetForAdId(adId: String): AssetCacheEntity?
    suspend fun markAssetIncomplete(assetUrl: String)
    suspend fun loadJournals()
    suspend fun clearCache(): Boolean
    suspend fun saveAdCacheJournal()
    suspend fun saveAssetCacheJournal()
    suspend fun removeAssetByUrl(assetUrl: String)
    fun getOrCreateAdCacheEntity(adId: String): AdCacheEntity
    suspend fun putAdCacheEntry(adId: String, adCacheEntity: AdCacheEntity)
    suspend fun putAssetCacheEntry(assetReferenceId: String, assetCacheEntity: AssetCacheEntity)
    suspend fun cancelDownloads(assetUrl: String? = null)
    suspend fun removeAdCacheEntry(adId: String)
    fun populateAdCacheJournal(jsonObject: JSONObject): Map<String, AdCacheEntity>
    fun populateAssetCacheJournal(jsonObject: JSONObject): Map<String, AssetCacheEntity>
    fun close()
}
