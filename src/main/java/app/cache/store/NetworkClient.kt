/*
 * Declares picture downloading that yields an ImageResult of the stored location; PictureErrorType
 * numbers four failure kinds from 1 to 4.
 */
package app.cache.store

/**
 * Downloads a picture and stores it; the result is where it was stored.
 */
interface NetworkClient {
    suspend fun downloadPicture(url: String): ImageResult<String>

    enum class PictureErrorType(val code: Int) {
        INVALID_URI(1),
        FAILED_TO_DECODE(2),
        FAILED_TO_STORE_TO_DISK(3),
        FAILED_TO_STORE_TO_DOWNLOAD(4)
    }
}
