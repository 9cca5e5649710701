/*
 * Checks that DiskImageCache downloads an image once and serves later instances from the file it
 * wrote. A local server returns a 4x4 PNG produced by ImageIO and counts requests, so a second
 * download would show as a count above 1.
 */
package app.cache.store

import android.content.Context
import com.draratix.android.sdk.network.NetworkController
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiskImageCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/footer.png") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/footer.png"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun anImageIsCachedAndServedFromDisk() = runBlocking {
        // Checked before preloading, so a file left from an earlier run fails the test; each step
        // uses a separate cache instance.
        assertFalse(DiskImageCache(context, NetworkController()).isCached(url))
        DiskImageCache(context, NetworkController()).preloadImage(url)

        // A new cache has nothing in memory, so the image comes from the file.
        val cache = DiskImageCache(context, NetworkController())
        assertTrue(cache.isCached(url))
        assertTrue(cache.getImage(url) is ImageResult.Success)
        // One request in total: preloadImage fetched the image, and the later isCached and
        // getImage calls read the disk.
        assertEquals(1, requests.get())
    }
}
