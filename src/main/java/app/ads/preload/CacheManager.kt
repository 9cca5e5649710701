/*
 * Keeps in-memory maps of ad entries and asset entries, mirrors them to two JSON journal files,
 * and drives asset downloads into a disk cache. Ad entries are keyed by ad id as given, while
 * asset entries and disk files are keyed by hashKey of the asset URL. loadJournals is meant to run
 * first: it opens the disk cache, rebuilds both maps from the journals, and then deletes assets
 * that no ad refers to. Writers such as putAdCacheEntry rewrite the matching journal after
 * changing a map. Downloads run as children of supervisorJob, so they can be cancelled one URL at
 * a time or all together.
 */
package app.ads.preload

import android.content.Context
import app.cache.store.CacheReader
import app.cache.store.ClientErrorType
import app.cache.store.DeviceUtils
import app.cache.store.FileJournalStorage
import app.cache.store.VideoDownloader
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The delegated scope merges the given scope with supervisorJob and Dispatchers.IO. As a result,
 * withContext(coroutineContext) in the members runs on IO as a child of supervisorJob, and a
 * failing child does not cancel its siblings.
 */
@ExperimentalCoroutinesApi
class CacheManager(private val clientErrorController: ClientErrorControllerIf,
                   internal val appContext: Context,
                   private val networkController: NetworkController,
                   internal val diskLruCacheHelper: CacheHandle = DiskCache(appContext),
                   internal val adCacheSerializer: CacheReader = FileJournalStorage("draratix_cache_journal_internal_vast", clientErrorController),
                   internal val assetCacheSerializer: CacheReader = FileJournalStorage("draratix_cache_journal_internal_asset", clientErrorController),
                   private val scope: CoroutineScope,
                   private val assert: ThreadAssert, val supervisorJob: Job = SupervisorJob()) : CacheApi, CoroutineScope by scope.plus(scope.newCoroutineContext(supervisorJob + Dispatchers.IO)) {

  /**
   * Shares diskLruCacheHelper with this manager, so files it writes can be removed by
   * removeAssetFromDisk under the same hashed key.
   */
  private val assetDownloader: VideoDownloader = VideoDownloader(appContext, clientErrorController, networkController, diskLruCacheHelper, scope)
  /**
   * Held by addAdIdToAsset for the whole preload, including the download loop, so concurrent calls
   * wait for each other rather than starting parallel downloads of one entry.
   */
  private val mutex = Mutex()

  /**
   * Keyed by the raw asset URL, not the hash, so cancelDownloads(assetUrl) must be given the URL
   * itself.
   */
  private val downloadJobs = ConcurrentHashMap<String, Job>()

  private val adCacheMap: ConcurrentMap<String, AdCacheEntity> = ConcurrentHashMap()

  private val assetCacheMap: ConcurrentMap<String, AssetCacheEntity> = ConcurrentHashMap()

  /**
   * The unmodifiable wrapper is a live view, so callers see later changes to adCacheMap but cannot
   * write through it.
   */
  override fun getAdCacheMap(): Map<String, AdCacheEntity> {
    assert.runningOnMainThread()
    return Collections.unmodifiableMap(adCacheMap)
  }

  /**
   * Replaces both maps wholesale and writes no journal, since the caller's maps are expected to
   * come from the journals.
   */
  override fun restoreCacheState(adCache: Map<String, AdCacheEntity>, assetCache: Map<String, AssetCacheEntity>) {
    assert.runningOnMainThread()
    DraraTixLog.d("setCacheStateToMemory")
    this.adCacheMap.apply {
      clear()
      putAll(adCache)
    }
    this.assetCacheMap.apply {
      clear()
      putAll(assetCache)
    }
  }

  /**
   * A missing URL yields a fresh entity that is not stored in assetCacheMap.
   */
  override suspend fun getOrCreateAssetEntity(url: String): AssetCacheEntity {
    return assetCacheMap[hashKey(url)] ?: AssetCacheEntity(url)
  }

  /**
   * getOrPut stores a new entity before the ad id is added, so the id is kept even if the download
   * later fails.
   */
  override suspend fun addAdIdToAsset(assetUrl: String, adId: String) {
    coroutineScope {
      mutex.withLock {
        withContext(Dispatchers.IO) {
          val key = hashKey(assetUrl)
          val assetEntity = assetCacheMap.getOrPut(key) { AssetCacheEntity(assetUrl) }
          assetEntity.adsToPreloadIdSet.add(adId)
          preloadAsset(assetEntity)
        }
      }
    }
  }

  private suspend fun preloadAsset(assetEntity: AssetCacheEntity) {
    withContext(coroutineContext) {
      // An already complete asset returns without registering a job or downloading.
      if (assetEntity.cacheComplete) return@withContext
      // Kept while the download runs, so cancelDownloads(assetUrl) can cancel it.
      downloadJobs[assetEntity.assetUrl] = coroutineContext.job
      // VideoCacheLambda returns true when a skipped download is to be tried again.
      do {
        // The download result is handed to VideoCacheLambda on the manager's own context; the loop
        // repeats until the lambda returns false.
        val retry = assetDownloader.downloadVideo(assetEntity.assetUrl).let {
          withContext(this@CacheManager.coroutineContext) {
            VideoCacheLambda(this@CacheManager, it, assetEntity).invoke()
          }
        }
      } while (retry)
      // This is reached only when the loop ends normally; a thrown cancellation skips it.
      downloadJobs.remove(assetEntity.assetUrl)
    }
  }

  /**
   * Linear scan that returns the first asset listing the ad id, or null if none does.
   */
  override fun getAssetForAdId(adId: String): AssetCacheEntity? {
    return assetCacheMap.values.firstOrNull {
      it.adsToPreloadIdSet.contains(adId)
    }
  }

  /**
   * filter builds a separate list before deleteAsset removes entries, so the map is not changed
   * while it is being walked. Each deletion rewrites the asset journal.
   */
  suspend fun removeUnusedAssets() = withContext(Dispatchers.IO){
    assetCacheMap.values
        .filter { it.adsToPreloadIdSet.isEmpty() }
        .forEach {
          deleteAsset(it)
        }
  }

  /**
   * An unknown URL leaves everything unchanged and writes no journal.
   */
  override suspend fun markAssetIncomplete(assetUrl: String) {
    assetCacheMap[hashKey(assetUrl)]?.apply {
      cacheComplete = false
      saveAssetCacheJournal()
    }
  }

  /**
   * The disk file is removed before the map entry, and the journal is written last so it matches
   * the map.
   */
  internal suspend fun deleteAsset(assetCacheEntity: AssetCacheEntity) = withContext(coroutineContext) {
    removeAssetByUrl(assetCacheEntity.assetUrl)
    assetCacheMap.remove(hashKey(assetCacheEntity.assetUrl))
    saveAssetCacheJournal()
  }

  /**
   * The disk cache is opened before removeUnusedAssets, because that step deletes files through
   * it.
   */
  override suspend fun loadJournals() {
    diskLruCacheHelper.open()
    val adCacheState = withContext(coroutineContext) { this@CacheManager.loadAdCacheState() }
    val assetCacheState = withContext(coroutineContext) { this@CacheManager.loadAssetCacheState() }
    restoreCacheState(adCacheState, assetCacheState)
    removeUnusedAssets()
  }

  /**
   * Downloads are cancelled first so none writes into the cache while it is cleared. The result is
   * that of diskLruCacheHelper.clear(). Failures to delete a journal are only logged.
   */
  override suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
    DraraTixLog.d("clearCache")
    cancelDownloads()
    adCacheMap.clear()
    assetCacheMap.clear()
    saveAdCacheJournal()
    saveAssetCacheJournal()
    diskLruCacheHelper.clear().also {
      val journalDeleted = adCacheSerializer.deleteJournal(appContext)
      if (!journalDeleted) {
        DraraTixLog.e("Error deleting file in internal storage")
      }
      val assetDeleted = assetCacheSerializer.deleteJournal(appContext)
      if (!assetDeleted) {
        DraraTixLog.e("Error deleting file in internal storage")
      }
    }
  }

  override suspend fun saveAdCacheJournal() {
    withContext(coroutineContext) {
      val adCache = JSONObject().apply {
        adCacheMap.forEach {
          // Each value is stored as a JSON string produced by toJSONString, not as a nested
          // object; populateAdCacheJournal reads it back with getString.
          this.put(it.key, it.value.toJSONString())
        }
      }
      val json = adCache.toString()
      // Checked after switching to the manager's IO context, so callers on the main thread such as
      // putAdCacheEntry pass.
      assert.runningOnBackgroundThread()
      val saved = adCacheSerializer.saveJournal(appContext, json)
      if (saved) {
        DraraTixLog.d("Cache Journal saved to file")
      } else {
        DraraTixLog.e("There was an error saving the Ad cache journal")
        // Failure is reported and logged, but nothing is thrown, so the in-memory map stays ahead
        // of the file.
        clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeCacheJournal, "There was an error saving the Ad cache journal", 4)
      }
    }
  }

  override suspend fun saveAssetCacheJournal() {
    withContext(coroutineContext) {
      val assetCache = JSONObject().apply {
        assetCacheMap.forEach {
          this.put(it.key, AssetCacheEntity.serialize(it.value))
        }
      }
      // Indented with two spaces, unlike the compact ad journal.
      val json = assetCache.toString(2)
      DraraTixLog.d("""writing the following to asset cache
        |$json
      """.trimMargin())
      val saved = assetCacheSerializer.saveJournal(appContext, json)
      if (saved) {
        DraraTixLog.d("Cache Journal saved to file")
      } else {
        DraraTixLog.e("There was an error saving the Asset cache journal")
        clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeCacheJournal, "There was an error saving the Asset cache journal", 4)
      }
    }
  }

  override suspend fun removeAssetByUrl(assetUrl: String) {
    withContext(coroutineContext) {
      // Hashing here matches the key used for assetCacheMap and the disk cache.
      removeAssetFromDisk(hashKey(assetUrl))
    }
  }

  private suspend fun removeAssetFromDisk(assetKey: String) {
    withContext(coroutineContext) {
      DraraTixLog.d("Removing asset from disk with key: $assetKey")
      val deleted = diskLruCacheHelper.remove(assetKey)
      if (!deleted) {
        "There was an error removing the asset with assetKey: $assetKey".also {
          DraraTixLog.e(it)
          clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeCacheJournal, it, 4)
        }
      }
    }
  }

  /**
   * Like getOrCreateAssetEntity, a miss returns a new entity bound to this manager without storing
   * it.
   */
  override fun getOrCreateAdCacheEntity(adId: String): AdCacheEntity = adCacheMap[adId] ?: AdCacheEntity(adId, this)

  override suspend fun putAdCacheEntry(adId: String, adCacheEntity: AdCacheEntity) {
    assert.runningOnMainThread()
    adCacheMap[adId] = adCacheEntity
    saveAdCacheJournal()
  }

  override suspend fun putAssetCacheEntry(assetReferenceId: String, assetCacheEntity: AssetCacheEntity) {
    withContext(Dispatchers.IO) {
      // The id is hashed, so callers pass the asset URL to land on the same key as the other asset
      // lookups.
      assetCacheMap[hashKey(assetReferenceId)] = assetCacheEntity
      saveAssetCacheJournal()
    }
  }

  override suspend fun cancelDownloads(assetUrl: String?) {
    if (assetUrl == null) {
      DraraTixLog.d("cancelDownloads()")
      DraraTixLog.d("Jobs being cancelled:")
      supervisorJob.children.forEach {
        DraraTixLog.d(it.toString())
      }
      // Cancels every download and any other child of supervisorJob; supervisorJob itself stays
      // active, so later work can still start.
      supervisorJob.cancelChildren()
    } else {
      downloadJobs[assetUrl]?.cancel()
    }
  }

  override suspend fun removeAdCacheEntry(adId: String) {
    withContext(Dispatchers.IO) {
      DraraTixLog.d("remove ad with id $adId")
      adCacheMap.apply {
        remove(adId)
      }
      withContext(this@CacheManager.coroutineContext) {
        // Runs on the manager's context after the ad entry is gone; the asset journal is then
        // saved before the ad journal.
        RemovePreloadedIdLambda(this@CacheManager, adId).invoke()
      }
      saveAssetCacheJournal()
      saveAdCacheJournal()
    }
  }

  override fun populateAdCacheJournal(jsonObject: JSONObject): Map<String, AdCacheEntity> {
    DraraTixLog.d("populateAdCacheJournal: $jsonObject")
    val adCache = LinkedHashMap<String, AdCacheEntity>()
    jsonObject.keys().forEach {
      // getString throws JSONException when a value is not a string, which aborts the whole load.
      // LinkedHashMap keeps the journal's key order.
      adCache[it] = AdCacheEntity.deserialize(jsonObject.getString(it), this)
    }
    return adCache
  }

  override fun populateAssetCacheJournal(jsonObject: JSONObject): Map<String, AssetCacheEntity> {
    DraraTixLog.d("populateAssetCacheJournal: $jsonObject")
    val assetCache = LinkedHashMap<String, AssetCacheEntity>()
    jsonObject.keys().forEach {
      assetCache[it] = AssetCacheEntity.deserialize(jsonObject.getString(it), this)
    }
    return assetCache
  }

  override fun close() {
    diskLruCacheHelper.close()
  }

  companion object {
    /**
     * Used as the key for both assetCacheMap and the disk cache, so the two stay aligned for one
     * URL.
     */
    fun hashKey(url: String): String = DeviceUtils.md5(url)
  }

}
