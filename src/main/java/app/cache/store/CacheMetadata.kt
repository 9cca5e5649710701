/*
 * Keeps one file per key under a directory: get reports an entry's length, edit hands out an
 * Editor whose commit renames the temporary file over the entry, and remove deletes the entry. For
 * key "abc" the entry is abc.0 and the pending write is abc.0.tmp, and size counts only names
 * ending in ".0", so pending writes are left out. After close, get, edit and remove throw
 * IllegalStateException.
 */
package app.cache.store

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * A disk cache of one file per key, at <directory>/<key>.0. An entry is written to a temporary file
 * and renamed into place on commit, so a reader never sees a partial entry.
 */
class CacheMetadata private constructor(val directory: File) : Closeable {
    private var closed = false

    class Snapshot(val lengths: LongArray) : Closeable {
        override fun close() {}
    }

    inner class Editor(private val key: String) {
        private val tmp = File(directory, "$key.0.tmp")

        /**
         * Every call opens the same temporary file from its start, whatever the index, so a second
         * stream replaces the bytes written by the first.
         */
        fun newOutputStream(index: Int): OutputStream = FileOutputStream(tmp)

        @Throws(IOException::class)
        fun commit() {
            // Fails with IOException when the rename fails, for example when no stream was ever
            // opened and the temporary file does not exist.
            if (!tmp.renameTo(entryFile(key))) throw IOException("Could not commit $key")
        }

        fun abort() {
            tmp.delete()
        }
    }

    companion object {
        /** Only one value per key; [maxSize] 0 means unbounded. */
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, valueCount: Int, maxSize: Long): CacheMetadata {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Could not create $directory")
            return CacheMetadata(directory)
        }
    }

    private fun entryFile(key: String) = File(directory, "$key.0")

    private fun checkNotClosed() = check(!closed) { "cache is closed" }

    fun get(key: String): Snapshot? {
        checkNotClosed()
        val file = entryFile(key)
        return if (file.isFile) Snapshot(longArrayOf(file.length())) else null
    }

    fun edit(key: String): Editor? {
        checkNotClosed()
        return Editor(key)
    }

    /** False when there was no entry to remove. */
    @Throws(IOException::class)
    fun remove(key: String): Boolean {
        checkNotClosed()
        return entryFile(key).delete()
    }

    fun isClosed(): Boolean = closed

    fun flush() {}

    override fun close() {
        closed = true
    }

    /** Bytes held by all entries. */
    fun size(): Long = directory.listFiles { file -> file.name.endsWith(".0") }?.sumOf { it.length() } ?: 0L
}
