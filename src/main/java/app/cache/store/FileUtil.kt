/*
 * Empties a directory recursively and stops at the first failed delete, leaving the remaining
 * files in place.
 */
package app.cache.store

import java.io.File
import java.io.IOException

object FileUtil {
    /** Deletes everything inside [dir], recursively, and keeps [dir] itself. */
    @Throws(IOException::class)
    fun deleteContents(dir: File) {
        val files = dir.listFiles() ?: throw IOException("not a readable directory: $dir")
        for (file in files) {
            // A subdirectory is emptied first, because File.delete removes only empty directories.
            if (file.isDirectory) deleteContents(file)
            if (!file.delete()) throw IOException("failed to delete file: $file")
        }
    }
}
