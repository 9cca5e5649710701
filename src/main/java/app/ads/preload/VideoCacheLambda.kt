/*
 * Applies the outcome of a video caching attempt to its cache entry and returns whether caching
 * should be retried. A skipped outcome counts a failure, removes the asset when a cache attempt
 * was actually made, and allows retries while failures stay at two or fewer. A timed outcome
 * records the length and marks the entry complete when the video is playable. Otherwise it removes
 * the asset and counts a failure. Either way the entry is stored again and no retry is asked for.
 */
package app.ads.preload

import app.cache.store.DeviceUtils
import app.cache.store.ResultTypes
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

class VideoCacheLambda(
    private val cache: CacheManager,
    private val state: ResultTypes.Outcome,
    private val entity: AssetCacheEntity
) {
    suspend fun invoke(): Boolean {
        try {
            when (state) {
                is ResultTypes.Outcome.Skipped -> {
                    DraraTixLog.w("Error caching video for url: " + entity.assetUrl)
                    entity.apply {
                        assetCachingFailures++
                        if (state.didAttemptCache) {
                            cache.removeAssetByUrl(assetUrl)
                            cache.saveAssetCacheJournal()
                        }
                        // Example: failures going from 0 to 1, or from 1 to 2, return true. The
                        // third failure makes it 3, and the code falls through to give up.
                        if (assetCachingFailures <= 2) {
                            return true
                        }
                    }
                    // The journal is saved before giving up.
                    cache.saveAssetCacheJournal()
                    return false
                }
                is ResultTypes.Outcome.Timed -> {
                    if (state.isPlayable) {
                        DraraTixLog.d("Video successfully cached for url: " + entity.assetUrl)
                        entity.apply {
                            length = state.length
                            lastCacheDate = DeviceUtils.getUtcTimestamp()
                            assetCachingFailures = 0
                            cacheComplete = true
                        }
                    } else {
                        DraraTixLog.d("Video is not playable for url: " + entity.assetUrl)
                        cache.removeAssetByUrl(entity.assetUrl)
                        entity.assetCachingFailures++
                    }
                    entity.apply {
                        // The entry is written back whether the video was playable or not, so the
                        // failure count or completion state persists.
                        cache.putAssetCacheEntry(assetUrl, this)
                        return false
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException is logged, and the method falls through to return false.
            DraraTixLog.e("Exception while putting video to disk", e)
        }
        return false
    }

}
