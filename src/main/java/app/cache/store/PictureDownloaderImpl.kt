/*
 * Downloads an image by URL, decodes it to a Bitmap and stores it through the ImageSaver given at
 * construction, returning the saved path or a coded failure. The whole flow runs on the IO
 * dispatcher in this order: validate the URL, request and decode the body, check the bitmap,
 * derive a file name, then save. The class also implements ImageSaver by forwarding to that saver,
 * which is how downloadPicture stores the image.
 */
package app.cache.store

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PictureDownloaderImpl(private val networkController: NetworkController,
                                     private val imageSaver: ImageSaver) : NetworkClient, ImageSaver {

    override suspend fun downloadPicture(url: String): ImageResult<String> = withContext(Dispatchers.IO) {

        // A URL is rejected only when it is neither a valid web URL nor a file URL.
        return@withContext if (!WebUtils.isValidUrl(url) && !URLUtil.isFileUrl(url)) {
            DraraTixLog.e("Picture URI is invalid")
            ImageResult.Failure("Picture URI is invalid", NetworkClient.PictureErrorType.INVALID_URI.code, null)
        } else {

            try {
                val response = networkController.request(
                        url = url
                ) { stream ->
                    stream.use {
                        // Decoding inside the request callback lets use close the stream once the
                        // bitmap is built.
                        BitmapFactory.decodeStream(stream)
                    }
                }

                when (response) {
                    is NetworkResponse.Success -> {

                        // decodeStream gives null for a body that is not an image.
                        val bitmap: Bitmap? = response.value

                        // Needs a non-null bitmap with at least one positive dimension; otherwise
                        // the result is FAILED_TO_DECODE.
                        if (bitmap != null && (bitmap.width > 0 || bitmap.height > 0)) {
                            val contentDisposition = response.headers["Content-Disposition"]?.get(0)

                            // Uses the filename from the first Content-Disposition value when
                            // present, for example "attachment; filename=cat.png" gives "cat.png",
                            // and otherwise derives a name from the URL.
                            val fileName = URLUtil.guessFileName(url, contentDisposition, null)
                            // A null path from the saver becomes FAILED_TO_STORE_TO_DISK.
                            saveImage(fileName, bitmap)?.let {
                                ImageResult.Success(it)
                            } ?: ImageResult.Failure("Picture failed to store to disk", NetworkClient.PictureErrorType.FAILED_TO_STORE_TO_DISK.code, null)

                        } else {
                            ImageResult.Failure("Picture failed to decode", NetworkClient.PictureErrorType.FAILED_TO_DECODE.code, null)
                        }

                    }
                    is NetworkResponse.Error.Exception -> ImageResult.Failure("Picture failed to download", NetworkClient.PictureErrorType.FAILED_TO_STORE_TO_DOWNLOAD.code, null)
                    else -> ImageResult.Failure("Picture failed to download", NetworkClient.PictureErrorType.FAILED_TO_STORE_TO_DOWNLOAD.code, null)
                }

            } catch (iae: IllegalArgumentException) {
                // Only IllegalArgumentException is caught here; other exception types propagate to
                // the caller.
                DraraTixLog.e("Error making request to image url: ${iae.message}")
                return@withContext ImageResult.Failure("Picture failed to download", NetworkClient.PictureErrorType.FAILED_TO_STORE_TO_DOWNLOAD.code, null)
            }
        }
    }

    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        return imageSaver.saveImage(fileName, bitmap)
    }

}
