/*
 * Keeps asset content as files in a fixed folder under the app's files directory, with a
 * CacheMetadata store that tracks the entries. Call open first: until it succeeds, lookups return
 * false or 0 and writes fail. Lookups, writes, removal, path building and clear all take the mutex
 * and run on the IO dispatcher, so these operations never overlap. put hands the stream to
 * writeEntry, which commits a written entry or aborts a failed one. clear deletes the folder's
 * contents and then reopens the store in the same folder.
 */
package app.ads.preload

import android.content.Context

import androidx.annotation.VisibleForTesting

import app.cache.store.CacheMetadata
import app.cache.store.FileUtil

import com.draratix.android.sdk.utility.DraraTixLog

import java.io.File
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * DiskCache is responsible for storing and retrieving asset content that is written to files
 * stored on the disk of the device.
 */
internal class DiskCache(val context: Context): CacheHandle {
    /**
     * Null before open succeeds and after a failed open; every method treats null the same as a
     * closed store.
     */
    private var diskLruCache: CacheMetadata? = null
    /**
     * Not reentrant, so code that holds the lock calls only isOpen and open, which never take it.
     */
    private val mutex = Mutex()

    companion object {
        fun getCacheDir(context: Context): File {
            return File(context.filesDir.path + "${File.separator}draratix_cache")
        }
    }

    override suspend fun open() {
        withContext(Dispatchers.IO) {
            val cacheDir = DiskCache.getCacheDir(context)
            // A failed open leaves no cache behind
            diskLruCache = try {
                CacheMetadata.open(cacheDir, 1, 1, 0L)
            } catch (e: IOException) {
                DraraTixLog.e("Unable to create DiskLruCache", e)
                null
            }

            if (diskLruCache != null) {
                DraraTixLog.d("DiskLRUCache created successfully")
            }
        }
    }

    override suspend fun isOpen(): Boolean {
        return withContext(Dispatchers.IO) {
            // A null store counts as closed: null ?: true gives true, which is negated to false.
            !(diskLruCache?.isClosed() ?: true)
        }
    }

    override suspend fun contains(key: String): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                if (isOpen()) {
                    val snapshot = try {
                        diskLruCache?.get(key)
                    } catch (e: Exception) {
                        DraraTixLog.e("Failed to get from DiskLruCache: ${e.message}")
                        // A failed lookup is reported as absent instead of being thrown to the
                        // caller.
                        return@withContext false
                    }
                    val exists = snapshot != null
                    // The snapshot is closed at once because only its presence matters.
                    snapshot?.close()
                    exists
                } else {
                    false
                }
            }
        }
    }

    override suspend fun remove(key: String): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                if (isOpen()) {
                    try {
                        // A null store falls through to false.
                        diskLruCache?.remove(key) ?: false
                    } catch (e: IOException) {
                        DraraTixLog.e("Exception removing $key from disk cache", e)
                        false
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * Only builds the path and never checks that the entry exists; key "abc" gives
     * "<filesDir>/draratix_cache/abc.0".
     */
    override suspend fun getFilePath(key: String, context: Context): String {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                "${getCacheDir(context)}${File.separator}$key.0"
            }
        }
    }

    override suspend fun getSize(key: String): Long {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                if (isOpen()) {
                    try {
                        // The length of value 0 is read inside use, so the snapshot closes
                        // afterwards; a missing key, a failed lookup or a closed store all give 0.
                        diskLruCache?.get(key)
                    } catch (e: Exception) {
                        DraraTixLog.e("Failed to get key, $key, from DiskLruCache", e)
                        null
                    }?.use { snapshot ->
                        snapshot.lengths[0]
                    } ?: 0
                } else {
                    0
                }
            }
        }
    }

    override suspend fun put(key: String, stream: InputStream): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                // Has no isOpen check; writeEntry returns false only when the store is null or
                // when edit gives no editor.
                writeEntry(this@DiskCache, stream, key)
            }
        }
    }

    @VisibleForTesting
    fun getCacheDir(context: Context): File {
        return File(context.filesDir.path + "${File.separator}draratix_cache")
    }

    override suspend fun clear(): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO) {
                if (isOpen()) {
                    try {
                        // Flushes and closes before the contents are deleted, so the files are not
                        // in use while they are removed.
                        diskLruCache?.flush()
                        diskLruCache?.let {
                            it.close()
                            FileUtil.deleteContents(it.directory)
                        }
                        diskLruCache?.close()
                        DraraTixLog.d("DiskLRUCache cleared")
                        // Opens a new, empty store in the same folder.
                        open()
                        true
                    } catch (e: IOException) {
                        DraraTixLog.e("Exception clearing DiskLruCache", e)
                        open()
                        false
                    }
                } else {
                    // Every branch reopens the store, so clear also opens a store that was closed.
                    open()
                    false
                }
            }
        }
    }

    /**
     * Takes no lock and does not switch to the IO dispatcher.
     */
    override fun close() {
        diskLruCache?.close()
    }

    override fun getDiskLruCache(): CacheMetadata? = diskLruCache
}

/**
 * Copies the stream into the entry for key; a failed write leaves no entry.
 */
private fun writeEntry(cache: DiskCache, stream: InputStream, key: String): Boolean {
    val diskLruCache = cache.getDiskLruCache() ?: return false
    val editor = diskLruCache.edit(key) ?: return false
    return try {
        // use closes the output stream before commit; the input stream is left open for the caller
        // to close.
        editor.newOutputStream(0).use { stream.copyTo(it) }
        editor.commit()
        diskLruCache.flush()
        true
    } catch (e: IOException) {
        DraraTixLog.e("Exception writing $key to disk cache", e)
        // Discards the partly written entry, so the key keeps no value from this write.
        editor.abort()
        false
    }
}
