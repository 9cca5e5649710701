/*
 * Declares a key-to-file store whose calls mostly suspend: put fills a key from a stream,
 * getFilePath and getSize describe the stored file, and getDiskLruCache exposes the backing
 * CacheMetadata, which may be null.
 */
package app.ads.preload

import android.content.Context
import app.cache.store.CacheMetadata
import java.io.InputStream

/**
 * Files on disk, one per key.
 */
interface CacheHandle {
    suspend fun open()
    suspend fun isOpen(): Boolean
    suspend fun contains(key: String): Boolean
    suspend fun remove(key: String): Boolean
    suspend fun getFilePath(key: String, context: Context): String
    suspend fun getSize(key: String): Long
    suspend fun put(key: String, stream: InputStream): Boolean
    suspend fun clear(): Boolean
    fun close()
    fun getDiskLruCache(): CacheMetadata?
}
