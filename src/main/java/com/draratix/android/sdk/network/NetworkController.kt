/*
 * Sends HTTP requests and turns every outcome into a NetworkResponse instead of throwing. The text
 * methods and request all funnel into send, which opens the connection on the IO dispatcher,
 * writes an optional UTF-8 JSON body, maps non-2xx codes to Http errors, hands the body stream to
 * a caller-supplied reader and wraps IOExceptions as Exception errors. A counting stream lets
 * Success report how many body bytes the reader consumed.
 */
package com.draratix.android.sdk.network

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes HTTP(S) requests with [HttpURLConnection]. Every call is main-safe: the IO runs on
 * [Dispatchers.IO].
 */
class NetworkController(
    private val connectTimeoutMillis: Int = 30_000,
    private val readTimeoutMillis: Int = 30_000
) {
    suspend fun getRequest(url: String): NetworkResponse<String> =
        send(url, "GET", null) { it.bufferedReader().use { reader -> reader.readText() } }

    /** Posts [body] as JSON. */
    suspend fun postRequest(url: String, body: String): NetworkResponse<String> =
        send(url, "POST", body) { it.bufferedReader().use { reader -> reader.readText() } }

    /** Puts [body] as JSON. */
    suspend fun putRequest(url: String, body: String): NetworkResponse<String> =
        send(url, "PUT", body) { it.bufferedReader().use { reader -> reader.readText() } }

    /**
     * GETs [url] and hands the response body to [putDownloadToDisk].
     * @throws IllegalArgumentException for a malformed url
     */
    suspend fun <T> request(url: String, putDownloadToDisk: suspend (InputStream) -> T): NetworkResponse<T> {
        // Parsing up front makes a malformed url throw to the caller, since MalformedURLException
        // is an IOException, instead of coming back as an Error response like other failures in
        // send.
        val parsed = try {
            URL(url)
        } catch (e: IOException) {
            throw IllegalArgumentException("Invalid url: $url", e)
        }
        return send(parsed.toString(), "GET", null, putDownloadToDisk)
    }

    private suspend fun <T> send(
        url: String,
        method: String,
        body: String?,
        read: suspend (InputStream) -> T
    ): NetworkResponse<T> = withContext(Dispatchers.IO) {
        var connection: URLConnection? = null
        try {
            connection = URL(url).openConnection()
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            (connection as? HttpURLConnection)?.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // A file: url has no response code; reading it is the success.
            val code = (connection as? HttpURLConnection)?.responseCode ?: 200
            // For an error code the body reader is not called; the message comes from errorStream,
            // which may be null, then the status message, then an empty string.
            if (connection is HttpURLConnection && code !in 200..299) {
                val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
                return@withContext NetworkResponse.Error.Http(code, message ?: connection.responseMessage ?: "")
            }
            val stream = CountingInputStream(connection.inputStream)
            // use closes the counting stream, and with it the source, once read returns or throws.
            val value = stream.use { read(it) }
            // Header names are matched ignoring case, as HTTP defines them.
            val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
            // count holds only the bytes the reader pulled, so a reader that stops early reports
            // less than the full body length.
            NetworkResponse.Success(code, value, headers, stream.count)
        } catch (e: IOException) {
            NetworkResponse.Error.Exception(e)
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    private class CountingInputStream(private val source: InputStream) : InputStream() {
        var count = 0L

        /**
         * A return of -1 marks end of stream and is not counted.
         */
        override fun read(): Int = source.read().also { if (it >= 0) count++ }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            source.read(b, off, len).also { if (it > 0) count += it }

        override fun close() = source.close()
    }
}
