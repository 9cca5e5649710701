/*
 * Saves a bitmap through MediaStore into Pictures on the primary external volume, using the
 * RELATIVE_PATH and IS_PENDING columns available from Android Q. It inserts a pending row, streams
 * the compressed image into it, then clears the pending flag. It returns the content URI's path,
 * or null if the insert or the stream open fails.
 */
package app.cache.store

import android.annotation.TargetApi
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

@TargetApi(Build.VERSION_CODES.Q)
internal class MediaStoreImageSaver(val appContext: Context) : ImageSaver {
    override fun saveImage(fileName: String, bitmap: Bitmap): String? {

        val format: Bitmap.CompressFormat
        val mimeType: String
        // The extension check ignores case, so "photo.PNG" selects PNG; any other extension, or
        // none, falls back to JPEG.
        if (File(fileName).extension.equals("png", true)) {
            format = Bitmap.CompressFormat.PNG
            mimeType = "image/png"
        } else {
            format = Bitmap.CompressFormat.JPEG
            mimeType = "image/jpeg"
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/")
            // IS_PENDING set to 1 keeps other apps from seeing the entry until the image is
            // written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        appContext.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)?.let {
            appContext.contentResolver.openOutputStream(it)?.use { out ->
                bitmap.compress(format, 100, out)
            } ?: return null

            // Clearing first makes the update change only IS_PENDING, without rewriting the name,
            // type or path.
            contentValues.clear()
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
            appContext.contentResolver.update(it, contentValues, null, null)
            // This is the path part of the content URI, not a filesystem path.
            return it.path
        }

        return null

    }

}
