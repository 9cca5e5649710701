package app.controller

import app.ads.preload.CacheManager

internal class StorageLoadCoroutine(private val session: SessionController) {

    /**
     * Throws ClassCastException if cacheManager is not a CacheManager.
     */
    suspend fun run() {
        (session.applicationModule.cacheManager as CacheManager).clearCache()
    }
}
