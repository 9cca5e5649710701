package app.cache.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Image cache backed by an in-memory map of soft references and files in the app's cache directory.
 */
class DiskImageCache(
    private val context: Context,
    private val networkController: NetworkController,
    private val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    private val maxRetries: Int = 3
) : ImageCache {

    // Loads and preloads run at once on the IO pool.
    private val loadingKeys: MutableSet<String> = Collections.synchronizedSet(HashSet())

    override suspend fun getImage(key: String): ImageResult<Bitmap> = withContext(Dispatchers.IO) {
        DraraTixLog.d("fetching [$key]")
        
        // Not cached yet: download it and return the download result
        if (!isCached(key)) {
            // A failed download stores nothing, so the next call tries again.
            return@withContext downloadAndCache(key)
        }
        
        // Get the cached bitmap and return it
        val bitmap = getCachedBitmap(key)
        if (bitmap != null) {
            ImageResult.Success(bitmap)
        } else {
            // Reached when the cache check passed but neither memory nor the decoded file gave a
            // bitmap.
            ImageResult.Failure("Failed to retrieve image from cache")
        }
    }

    override suspend fun preloadImage(key: String): Unit = withContext(Dispatchers.IO) {
        // Only keys that downloadAndCache is currently fetching are in loadingKeys.
        if (loadingKeys.contains(key)) {
            DraraTixLog.d("Image $key download already in progress")
            return@withContext
        }
        
        if (!isCached(key)) {
            downloadAndCache(key)
        } else {
            DraraTixLog.d("Image $key already cached")
        }
    }

    override suspend fun isCached(key: String): Boolean = withContext(Dispatchers.IO) {
        // Check memory cache first
        if (memoryCache[key]?.get() != null) {
            // An entry whose soft reference was cleared counts only if its file exists.
            return@withContext true
        }
        // Then check disk
        val file = getCacheFile(key)
        return@withContext file.exists()
    }

    suspend fun getCacheFile(key: String): File = withContext(Dispatchers.IO) {
        // The file name is the key's hashCode in decimal; cacheToDisk builds the same path
        // separately, so both must change together.
        File(context.cacheDir, key.hashCode().toString())
    }

    suspend fun getCachedBitmap(key: String): Bitmap? = withContext(Dispatchers.IO) {
        // Check memory cache first
        memoryCache[key]?.get()?.let {
            return@withContext it
        }
        // Load from disk
        return@withContext loadBitmapFromFile(key)
    }

    suspend fun loadBitmapFromFile(key: String): Bitmap? = withContext(Dispatchers.IO) {
        BitmapFactory.decodeFile(getCacheFile(key).absolutePath)
    }

    suspend fun downloadAndCache(key: String): ImageResult<Bitmap> = withContext(Dispatchers.IO) {
        loadingKeys.add(key)
        val bitmap: Bitmap?
        // The key is released even when the download throws or is cancelled.
        try {
            bitmap = fetchBitmap(key)
            if (bitmap != null) {
                cacheToDisk(bitmap, key)
            }
        } finally {
            loadingKeys.remove(key)
        }
        
        if (bitmap != null) {
            ImageResult.Success(bitmap)
        } else {
            ImageResult.Failure("Failed to download and cache image")
        }
    }

    suspend fun cacheToDisk(bitmap: Bitmap, key: String) {
        withContext(Dispatchers.IO) {
            // The memory entry is set before the file write, so this bitmap is still served from
            // memory if writing it to disk fails.
            memoryCache[key] = SoftReference(bitmap)

            try {
                val file = File(context.cacheDir, key.hashCode().toString())
                // use closes the stream even when the write or flush fails.
                BufferedOutputStream(FileOutputStream(file), 65535).use { fileOutputStream ->
                    // PNG is lossless, so the quality value 0 is ignored and does not lower image
                    // quality.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream)
                    fileOutputStream.flush()
                }

            } catch (ioe: IOException) {
                DraraTixLog.e("Exception storing the image $key to disk", ioe)
            }
        }

    }

    suspend fun fetchBitmap(key: String): Bitmap? = withContext(Dispatchers.IO) {
        DraraTixLog.d("---fetchBitmap($key)")
        var bitmap: Bitmap? = null
        var attemptsLeft = maxRetries
        // Retry until a bitmap is received or the attempts run out
        do {
            val response = networkController.request(key) { inputStream ->
                inputStream.use {
                    BitmapFactory.decodeStream(it)
                }
            }
            if (response is NetworkResponse.Success && response.isResponseCodeSuccessful()) {
                bitmap = response.value
            } else {
                DraraTixLog.e("error fetching bitmap $key")
            }
        } while (--attemptsLeft > 0 && bitmap == null)
        return@withContext bitmap

    }
}
