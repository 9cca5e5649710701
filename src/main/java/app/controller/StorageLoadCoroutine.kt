package app.controller

import app.ads.preload.CacheManager

internal class StorageLoadCoroutine(private val session: SessionController) {

    /**
     * Throws ClassCastException if playerConfig is not a CacheManager.
     */
    suspend fun run() {
        (session.applicationModule.playerConfig as CacheManager).clearCache()
    }
}
