/*
 * Writes a bitmap as a JPEG into the shared Pictures folder on external storage and asks the media
 * scanner to index it. It returns the file path, or null on an I/O failure.
 */
package app.cache.store

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.IOException

internal class LegacyImageSaver(val appContext: Context) : ImageSaver {
    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        val directory = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)

        if (!directory.exists()) {
            // The mkdirs result is ignored; if the folder cannot be created, opening the stream
            // below throws an IOException, which is caught.
            directory.mkdirs()
        }

        return try {
            val outputFile = File(directory, fileName)

            // use closes the stream even when the write or flush fails.
            outputFile.outputStream().use {
                // The image is always JPEG at quality 100, whatever extension fileName carries.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }

            DeviceUtils.scanMediaFile(appContext, outputFile.absolutePath)

            outputFile.path
        } catch (e: IOException) {
            DraraTixLog.e("Exception when trying to store a picture", e)
            null
        }
    }

}
