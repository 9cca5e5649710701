/*
 * Failure defaults to code 0 and no exception; because it is an ImageResult<Nothing>, it fits any
 * ImageResult<T>.
 */
package app.cache.store

/**
 * The result of a parse, a download or a cache look-up: a value, or a failure with its message.
 */
sealed class ImageResult<out T> {
    class Success<out T>(val value: T) : ImageResult<T>()

    class Failure(
        val message: String,
        val code: Int = 0,
        val exception: Throwable? = null
    ) : ImageResult<Nothing>()
}
