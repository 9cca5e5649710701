/*
 * Declares the preload calls the core script makes: preloading an MRAID offer or images, and
 * managing VAST offers by adId. For VAST it covers retrieving, committing, removing, caching
 * assets, and resetting the whole VAST cache, which reports whether it succeeded.
 */
package app.ads.preload

/**
 * What the JavaScript core calls as HYPRCacheListener.
 */
internal interface PreloadApi {
    fun onMraidOfferToPreload(adJSONString: String, placementName: String, placementId: Long, catalogFrameParams: String)
    fun preloadUIImage(url: String, height: Int, width: Int, scale: Float, tiled: Boolean, x: Int, y: Int)
    fun preloadPortraitImage(portraitUrl: String, height: Int, width: Int, fillScreenWidth: Boolean)
    fun removeVastOffer(adId: String)
    fun retrieveVastOffer(adToPreload: String)
    fun commitVastOffer(adState: String, adId: String)
    fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean)
    fun resetVastCache(): Boolean
}
