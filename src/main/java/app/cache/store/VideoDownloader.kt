/*
 * Downloads a video from a URL into a disk cache and judges the result as an Outcome.
 * downloadVideo runs on Dispatchers.IO: it derives a cache key from the URL, clears any old entry,
 * and streams the response body into the cache through the network request's callback. It then
 * checks, in order, the response status, whether the body reached disk, the free storage,
 * playability and the stored size against the response length. verifyVideoPlayable and the storage
 * check both send errors to clientErrorController.
 */
package app.cache.store

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import app.ads.preload.CacheHandle
import app.cache.store.ResultTypes.Outcome
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Encapsulates the download and cache of SDK videos.
 */
@ExperimentalCoroutinesApi
class VideoDownloader(
    val context: Context,
    val clientErrorController: ClientErrorControllerIf,
    val networkController: NetworkController,
    val diskLruCacheHelper: CacheHandle,
    val scope: CoroutineScope
) : ResultTypes, CoroutineScope by scope {

    /**
     * Every failure path, including any exception, returns Outcome.Skipped. Only a full-length
     * download gives Outcome.Timed, and the playability result travels in its isPlayable.
     */
    override suspend fun downloadVideo(url: String): Outcome = withContext(Dispatchers.IO) {
        DraraTixLog.d("Starting video download.")
        try {
            // The same URL always yields the same key, so removing it first stops a stale or
            // partial file from surviving a new download.
            val key = DeviceUtils.md5(url)

            // ensure the file doesn't already exist
            diskLruCacheHelper.remove(key)

            // The callback writes the stream into the cache under that key while the request runs.
            val response = networkController.request(url = url, putDownloadToDisk = { inputStream ->
                diskLruCacheHelper.put(key, inputStream)
            })

            return@withContext if (response is NetworkResponse.Success && response.isResponseCodeSuccessful()) {
                when {
                    // A false value means the body was not written to disk, even though the
                    // response code succeeded.
                    !response.value -> {
                        DraraTixLog.e("Download not put to disk.")
                        Outcome.Skipped(didAttemptCache = true)
                    }
                    else -> {
                        val availableStorage = getAvailableStorage()
                        // Equal counts as too little: a 50 MB video with 40 MB or 50 MB free is
                        // skipped and reported, even though the file was already written.
                        if (response.length >= availableStorage) {
                            clientErrorController.sendClientError(
                                ClientErrorType.HYPRErrorTypeVastCachingAssetError,
                                "Failed to cache vast video. Insufficient storage. \n                  Free space left: $availableStorage, \n                  video length: ${response.length}, \n                  video url: $url".trimMargin(),
                                4
                            )
                            // The file is already on disk, so it is flagged for removal.
                            Outcome.Skipped(didAttemptCache = true)
                        } else {
                            // Cached Properly
                            val videoFileSize = diskLruCacheHelper.getSize(key)
                            // Playability is checked before the size comparison, so an unplayable
                            // file is reported even when its size also mismatches.
                            val videoIsPlayable = verifyVideoPlayable(key)
                            // A file with 900 bytes stored and 1000 expected gives Skipped with
                            // didAttemptCache set.
                            if (videoFileSize != response.length) {
                                DraraTixLog.e(
                                    "Incomplete Download. \n                |Downloaded: $videoFileSize. Expected: ${response.length}.".trimMargin()
                                )
                                Outcome.Skipped(didAttemptCache = true)
                            } else {
                                // A complete but unplayable file still returns Timed, with
                                // isPlayable false.
                                Outcome.Timed(isPlayable = videoIsPlayable, length = response.length)
                            }
                        }
                    }
                }
            } else {
                // Covers both a failed request and a response code outside the successful range.
                Outcome.Skipped()
            }
        } catch (e: Exception) {
            // Cancellation arrives as an exception too. An inactive coroutine marks it as a
            // cancel, which is logged at debug level, not as an error.
            if (isActive) {
                DraraTixLog.e("Exception downloading video", e)
            } else {
                DraraTixLog.d("Download cancelled for $url")
            }
            return@withContext Outcome.Skipped()
        }
    }

    /**
     * Resolves the cached file's path from the key, then reports any failure with the same error
     * type as the storage check.
     */
    suspend fun verifyVideoPlayable(assetKey: String): Boolean = withContext(Dispatchers.IO) {
        val mediaFilePath = diskLruCacheHelper.getFilePath(assetKey, context)
        if (isPlayable(mediaFilePath)) {
            return@withContext true
        } else {
            val message = "Video NOT playable with asset key: $assetKey"
            DraraTixLog.e(message)
            clientErrorController.sendClientError(ClientErrorType.HYPRErrorTypeVastCachingAssetError, message, 4)
            return@withContext false
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getAvailableStorage() = DeviceUtils.getAvailableStorageBytes()

    fun isPlayable(mediaFilePath: String): Boolean {
        return DeviceUtils.isPlayableMedia(mediaFilePath)
    }
}
