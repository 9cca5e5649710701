/*
 * Unlinks an ad id from its cached asset and deletes the asset once no other ad id still refers to
 * it.
 */
package app.ads.preload

class RemovePreloadedIdLambda(
    private val cache: CacheManager,
    private val adId: String
) {
    suspend fun invoke() {
        val assetEntry = cache.getAssetForAdId(adId)
        if (assetEntry != null) {
            assetEntry.adsToPreloadIdSet.remove(adId)
            if (assetEntry.adsToPreloadIdSet.isEmpty()) {
                cache.deleteAsset(assetEntry)
            }
        }
    }

}
