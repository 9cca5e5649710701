package app.ads.preload

class RemovePreloadedIdLambda(
    private val cache: CacheManager,
    private val placementId: String?
) {
    /**
     * The asset is deleted only once no preload id still points to it.
     */
    suspend fun invoke() {
        val assetEntry = cache.getAssetForAdId(placementId)
        if (assetEntry != null) {
            assetEntry.adsToPreloadIdSet.remove(placementId)
            if (assetEntry.adsToPreloadIdSet.isEmpty()) {
                cache.deleteAsset(assetEntry)
            }
        }
    }

}
