/*
 * Declares saving a bitmap under a file name and returning its location.
 */
package app.cache.store

import android.graphics.Bitmap

internal interface ImageSaver {
    /** Returns where the image was stored, or null when it could not be stored. */
    fun saveImage(fileName: String, bitmap: Bitmap): String?
}
