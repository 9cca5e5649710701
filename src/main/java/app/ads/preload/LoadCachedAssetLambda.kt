/*
 * Looks up the local file path of a cached asset, keyed by a hash of its URL, and returns null
 * when the entry is absent or the lookup throws.
 */
package app.ads.preload

import android.content.Context
import app.cache.store.DeviceUtils

class LoadCachedAssetLambda(
    private val cache: CacheManager,
    private val assetUrl: String,
    private val context: Context
) {
    suspend fun invoke(): String? {
        val key: String = DeviceUtils.md5(assetUrl)
        try {
            if (cache.diskLruCacheHelper.contains(key)) {
                return cache.diskLruCacheHelper.getFilePath(key, context)
            }

        } catch (e: Exception) {
            // A failed lookup is treated as a cache miss
        }
        return null
    }

}
