/*
 * Models a request outcome as Success, with value, headers and byte count, or as a Failure
 * carrying a code and message. Exception failures use code 0, so isResponseCodeSuccessful is false
 * for them, while Http failures keep the server's code.
 */
package com.draratix.android.sdk.network

/**
 * The result of a request made by [NetworkController].
 */
sealed class NetworkResponse<out T> {
    abstract val code: Int

    /** True for a 2xx response code. */
    fun isResponseCodeSuccessful(): Boolean = code in 200..299

    /** [length] is the number of body bytes read. */
    class Success<out T>(
        override val code: Int,
        val value: T,
        val headers: Map<String, List<String>>,
        val length: Long
    ) : NetworkResponse<T>()

    /**
     * Typed as NetworkResponse<Nothing>, so one failure fits any expected result type.
     */
    sealed class Failure(override val code: Int, val errorMessage: String) : NetworkResponse<Nothing>()

    /** Names for the failure kinds, as the callers spell them. */
    object Error {
        /** The server answered with an error code. */
        class Http(code: Int, errorMessage: String) : Failure(code, errorMessage)

        /** The request threw before a response arrived. */
        class Exception(val exception: Throwable) : Failure(0, exception.toString())
    }
}
