/*
 * getImage returns a Bitmap result, preloadImage fetches an image without returning it, and
 * isCached checks for a key.
 */
package app.cache.store

import android.graphics.Bitmap

/**
 * Images by URL, downloaded once and then served from disk.
 */
interface ImageCache {
    suspend fun getImage(key: String): ImageResult<Bitmap>
    suspend fun preloadImage(key: String)
    suspend fun isCached(key: String): Boolean
}
