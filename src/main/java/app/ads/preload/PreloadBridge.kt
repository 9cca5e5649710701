/*
 * A bridge that page script reaches as HYPRCacheListener to preload MRAID ads and images and to
 * keep VAST ad and asset cache entries in cacheController. Each call except resetVastCache starts
 * a coroutine on the injected scope and returns at once. retrieveVastOffer answers through
 * HYPRPreloadController, which initPreloadScript declares, so that script must run before any
 * cached-offer reply.
 */
package app.ads.preload

import android.content.Context
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import app.controller.JsEngine
import app.offer.model.MraidAdContent
import app.offer.model.Offer
import app.cache.store.ImageCache
import app.cache.store.ImageResult
import app.util.AdWebViewClient.WebUtils.pxToDp
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Delegating CoroutineScope to coroutineScope means every launch below runs in that scope; the
 * screen size defaults are pixel metrics converted to dp.
 */
internal class PreloadBridge(
    private val jsEngine: JsEngine,
    private val clientErrorController: ClientErrorControllerIf,
    private val cacheController: CacheApi,
    private val mraidController: MraidPreloadManager,
    private val imageCacheManager: ImageCache,
    applicationContext: Context,
    displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics,
    private val screenWidth: Int = pxToDp(displayMetrics.widthPixels, applicationContext),
    private val screenHeight: Int = pxToDp(displayMetrics.heightPixels, applicationContext),
    coroutineScope: CoroutineScope,
) : CoroutineScope by coroutineScope, PreloadApi {

    /**
     * Exposes this object to page script as HYPRCacheListener.
     */
    init {
        jsEngine.addJavascriptInterface(this, "HYPRCacheListener")
    }

    fun initPreloadScript() {
        launch {
            // The dp screen size is written straight into the script text, for example 360 and 800
            // give new PreloadController(360, 800).
            jsEngine.evaluate("const HYPRPreloadController = new PreloadController($screenWidth, $screenHeight);")
        }
    }

    @JavascriptInterface
    override fun onMraidOfferToPreload(
        adJSONString: String,
        placementName: String,
        placementId: Long,
        catalogFrameParams: String
    ) {
        launch {
            val parser = Offer.OfferParser
            // Only a Success result goes on; any other result ends the call with no reply to
            // script.
            val result = parser.parse(adJSONString, true, clientErrorController)
            if (result is ImageResult.Success) {
                // The parsed value is cast to MraidAdContent, so the offer JSON must describe
                // MRAID content.
                val content = result.value as MraidAdContent
                // Preloading needs both a positive webview timeout and a player URL; a zero
                // timeout or null URL skips the offer.
                if (content.webviewTimeout > 0 && content.preloadPlayerUrl != null) {
                    // The preloaded web view is looked up by placementId first, then
                    // preloadMraidAd runs, and its result is passed into loadAd.
                    mraidController.loadAd(content, placementName, catalogFrameParams, mraidController.preloadMraidAd(content, placementName, placementId, mraidController.findPreloadedWebView(placementId)))
                }
            }
        }
    }

    @JavascriptInterface
    override fun preloadUIImage(url: String, height: Int, width: Int, scale: Float, tiled: Boolean, x: Int, y: Int) {
        launch {
            // Only the URL reaches the image cache; the size and layout arguments are not passed
            // on.
            imageCacheManager.preloadImage(url)
        }
    }

    @JavascriptInterface
    override fun preloadPortraitImage(portraitUrl: String, height: Int, width: Int, fillScreenWidth: Boolean) {
        launch {
            imageCacheManager.preloadImage(portraitUrl)
        }
    }

    @JavascriptInterface
    override fun removeVastOffer(adId: String) {
        launch {
            cacheController.removeAdCacheEntry(adId)
        }
    }

    @JavascriptInterface
    override fun retrieveVastOffer(adToPreload: String) {
        launch {
            // A malformed string or a missing id throws inside the coroutine, so no reply reaches
            // script.
            val jsonObject = JSONObject(adToPreload)
            val id = jsonObject.getString("id")
            val entity = cacheController.getOrCreateAdCacheEntity(id)
            // optString gives an empty string when vast_tag_url is absent, so the stored URL is
            // then kept.
            val vastTagURL = jsonObject.optString("vast_tag_url")
            if (vastTagURL.isNotEmpty() && vastTagURL != entity.url) {
                entity.url = vastTagURL
                cacheController.putAdCacheEntry(id, entity)
            }
            // The reply is sent whether or not the URL changed, and carries the entity's current
            // JSON.
            notifyCachedOffer(jsonObject, entity.toJSONString())
        }
    }

    @JavascriptInterface
    override fun commitVastOffer(adState: String, adId: String) {
        DraraTixLog.d("commitVastOffer offerState=$adState adId=$adId")
        launch {
            val entity = cacheController.getOrCreateAdCacheEntity(adId)
            // The ad entry is saved before the asset entry; the asset step runs only when the ad
            // has a media asset URL.
            entity.updateFromJson(adState)
            cacheController.putAdCacheEntry(adId, entity)
            val assetURL = entity.mediaAssetURL ?: return@launch
            val assetEntity = cacheController.getOrCreateAssetEntity(assetURL)
            assetEntity.updateFromJson(adState)
            cacheController.putAssetCacheEntry(assetURL, assetEntity)
        }
    }

    /**
     * Links the vast asset to the ad, optionally cancelling existing downloads for the ad first.
     *
     * @param adId The ad ID
     * @param assetURL The asset URL to cache
     * @param cancelExistingDownloads True to cancel existing downloads for the ad first
     */
    @JavascriptInterface
    override fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean) {
        DraraTixLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        launch {
            if (cancelExistingDownloads) {
                // Cancelling runs before linking inside one coroutine, so the new asset link is
                // added after old downloads are cancelled.
                cacheController.cancelDownloads(adId)
            }
            cacheController.addAdIdToAsset(assetURL, adId)
        }
    }

    @JavascriptInterface
    override fun resetVastCache(): Boolean {
        DraraTixLog.d("resetVastCache")
        // runBlocking holds the calling thread until clearCache finishes, so script gets its
        // result directly.
        return runBlocking(Dispatchers.IO) {
            cacheController.clearCache()
        }
    }

    private fun notifyCachedOffer(offer: JSONObject, directive: String) {
        launch {
            // Both values go into the script as raw JSON text, so directive must be valid JSON.
            jsEngine.evaluate("HYPRPreloadController.cachedVastOfferWithDirective($offer, $directive)")
        }
    }
}
