/*
 * Success carries nothing; Failure carries a numeric code and a message.
 */
package app.tracking

/**
 * The outcome of the offer completion post.
 */
sealed class RequestResult {
    object Success : RequestResult()

    class Failure(val code: Int, val message: String) : RequestResult()
}
