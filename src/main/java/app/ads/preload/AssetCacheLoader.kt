package app.ads.preload

import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

internal suspend fun CacheManager.loadAssetCacheState(): MutableMap<String, AssetCacheEntity> {
    DraraTixLog.d("loadAssetCacheMap")
    val assetCacheJournalData = assetCacheSerializer.loadJournal(appContext)
    // The map is made mutable so the caller can add or remove entries later.
    val assetCacheMap = populateAssetCacheJournal(assetCacheJournalData).toMutableMap()
    // If the disk cache size is > 0 but we didn't find anything to deserialize, we need to clear the cache
    if (diskLruCacheHelper.getDiskLruCache()?.size() ?: 0L > 0L && assetCacheMap.isEmpty()) {
        DraraTixLog.e("Error loading asset cache state from disk. Clearing cache.")
        // Disk data that no journal entry describes cannot be tracked. So the disk cache and the
        // map are both emptied, and a missing cache counts as size 0.
        diskLruCacheHelper.clear()
        assetCacheMap.clear()
    }
    return assetCacheMap
}
