package com.draratix.android.sdk.utility

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix

/**
 * Each member only forwards to DraraTix and adds no logic of its own.
 */
@Keep
object DraraTixInternalHelper {
    /**
     * Clears previously fetched offers and assets.
     * FOR TEST PURPOSES ONLY
     */
    @VisibleForTesting
    fun clearCache() {
        DraraTix.clearCache()
    }

    /**
     * Returns whatever map DraraTix exposes. This helper makes no copy.
     */
    @get:VisibleForTesting
    val offerCacheMap: Map<String, AdCacheEntity>
        get() = DraraTix.getOfferCacheMap()

    /**
     * Suspends because the DraraTix lookup it forwards to is suspending. The result is null when
     * that lookup returns null.
     */
    @VisibleForTesting
    suspend fun getAssetCacheEntity(mediaAssetURL: String): AssetCacheEntity? {
        return DraraTix.getAssetCacheEntity(mediaAssetURL)
    }

    @get:VisibleForTesting
    val sharedJSVersion: Int?
        get() = DraraTix.getSharedJSVersion()

    /**
     * TEST PURPOSES ONLY
     */
    @get:VisibleForTesting
    val consentStatus: ConsentStatus
        get() = DraraTix.getConsentStatus()
}
