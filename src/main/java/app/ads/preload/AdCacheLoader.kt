package app.ads.preload

import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

internal suspend fun CacheManager.loadAdCacheState(): MutableMap<String, AdCacheEntity> {
    val adCacheJournal = adCacheSerializer.loadJournal(appContext)
    val adCacheMap = populateAdCacheJournal(adCacheJournal).toMutableMap()
    // If the disk cache size is > 0 but we didn't find anything to deserialize, we need to clear the cache
    if (diskLruCacheHelper.getDiskLruCache()?.size() ?: 0L > 0L && adCacheMap.isEmpty()) {
        DraraTixLog.e("Error loading ad cache state from disk. Clearing cache.")
        // Clearing both the disk cache and the map keeps them in step. A missing disk cache counts
        // as size 0 and never triggers this.
        diskLruCacheHelper.clear()
        adCacheMap.clear()
    }
    return adCacheMap
}
