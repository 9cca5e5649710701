/*
 * Runs CacheManager end to end against a local HTTP server that serves a 50,000-byte video and a
 * path answering 404. Managers built in one test share the application context and its cache
 * directory, so a second manager that calls loadJournals sees only what the first one saved.
 * cacheVideoAd is the shared setup: load journals, fill and store the ad entity, then link the
 * video URL to the ad, after which the tests expect the file on disk.
 */
package app.ads.preload

import android.content.Context
import android.os.Environment
import app.cache.store.ClientErrorType
import app.cache.store.DeviceUtils
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each byte is its index truncated to a byte, so a byte-for-byte comparison catches missing or
     * reordered data.
     */
    private val video = ByteArray(50_000) { it.toByte() }
    private val missingRequests = AtomicInteger()
    /**
     * Port 0 picks a free port, and start runs inside apply, so base below reads the real bound
     * port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/video.mp4") { exchange ->
            exchange.sendResponseHeaders(200, video.size.toLong())
            exchange.responseBody.use { it.write(video) }
        }
        createContext("/missing.mp4") { exchange ->
            missingRequests.incrementAndGet()
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val videoUrl = "$base/video.mp4"
    private val errors = object : ClientErrorControllerIf {
        override fun sendClientError(type: ClientErrorType, message: String, level: Int) {}
    }

    @Before
    fun device() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        // The expected file is the md5 of the URL plus ".0" in the cache directory;
        // ShadowMediaPlayer gets a 1000 ms duration and no preparation delay for it.
        val path = File(DiskCache.getCacheDir(context), DeviceUtils.md5(videoUrl) + ".0").path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    @After
    fun stopServer() = server.stop(0)

    private fun cacheManager() = CacheManager(
        errors, context, NetworkController(), scope = CoroutineScope(SupervisorJob()), assert = DefaultThreadAssert()
    )

    private suspend fun cacheVideoAd(cache: CacheManager) {
        cache.loadJournals()
        val ad = cache.getOrCreateAdCacheEntity("ad-1")
        ad.updateFromJson("""{"ad_id":"ad-1","url":"$base/vast","media_asset_url":"$videoUrl","vast_ad":{"Ad":{}}}""")
        cache.putAdCacheEntry("ad-1", ad)
        cache.addAdIdToAsset(videoUrl, "ad-1")
    }

    @Test
    fun vastMediaIsCachedAndFoundAfterTheJournalsAreReloaded() = runBlocking {
        cacheVideoAd(cacheManager())

        // A new manager has none of the first one's memory, so these checks pass only if the
        // journals were written and read back.
        val reloaded = cacheManager()
        reloaded.loadJournals()
        assertEquals(videoUrl, reloaded.getAdCacheMap()["ad-1"]?.mediaAssetURL)
        val asset = reloaded.getAssetForAdId("ad-1")!!
        assertTrue(asset.cacheComplete)
        assertEquals(video.size.toLong(), asset.length)
        // invoke returns the cached file's path; matching its bytes to the served array shows the
        // whole body was written.
        val path = LoadCachedAssetLambda(reloaded, videoUrl, context).invoke()!!
        assertTrue(File(path).readBytes().contentEquals(video))
    }

    @Test
    fun clearingTheCacheEmptiesTheMapsAndTheDisk() = runBlocking {
        val cache = cacheManager()
        cacheVideoAd(cache)

        // After clearCache the maps, the cache directory and a reloaded journal all come back
        // empty.
        assertTrue(cache.clearCache())
        assertTrue(cache.getAdCacheMap().isEmpty())
        assertNull(cache.getAssetForAdId("ad-1"))
        assertEquals(0, DiskCache.getCacheDir(context).listFiles()!!.size)
        val reloaded = cacheManager()
        reloaded.loadJournals()
        assertTrue(reloaded.getAdCacheMap().isEmpty())
    }

    @Test
    fun aFailedDownloadCountsACachingFailure() = runBlocking {
        val cache = cacheManager()
        cache.loadJournals()
        val url = "$base/missing.mp4"

        cache.addAdIdToAsset(url, "ad-2")

        val asset = cache.getOrCreateAssetEntity(url)
        assertFalse(asset.cacheComplete)
        // A skipped download is tried again until the third failure.
        assertEquals(3, asset.assetCachingFailures)
        // The server counted three requests, so each failure was a real download attempt.
        assertEquals(3, missingRequests.get())
    }
}
