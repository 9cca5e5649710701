/*
 * Tests NetworkController over real HTTP against an in-process HttpServer on a loopback port, with
 * one server per test instance that is stopped after each test. The echo handler lets each
 * assertion see the method and body the controller sent. The tests block on the suspending calls
 * with runBlocking and cast each NetworkResponse to the subtype they expect, so a wrong subtype
 * fails with ClassCastException.
 */
package com.draratix.android.sdk.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkControllerTest {
    // Answers "<METHOD> <body>"; /missing answers 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val missing = exchange.requestURI.path == "/missing"
            // The body is read for every method, so a GET answers "GET " with a trailing space.
            val answer = "${exchange.requestMethod} ${exchange.requestBody.bufferedReader().readText()}".toByteArray()
            exchange.responseHeaders.add("X-Test", "yes")
            // The length is the exact byte count, so a GET to any path but /missing returns 4
            // bytes: "GET ".
            exchange.sendResponseHeaders(if (missing) 404 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val controller = NetworkController()

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun stringRequestsSendTheirMethodAndBody() = runBlocking {
        val get = controller.getRequest("$base/a") as NetworkResponse.Success
        assertEquals("GET ", get.value)
        // The server sends X-Test but the test looks it up as x-test, so header names must come
        // back lowercase for this to pass.
        assertEquals(listOf("yes"), get.headers["x-test"])
        assertTrue(get.isResponseCodeSuccessful())
        assertEquals("POST {\"a\":1}", (controller.postRequest("$base/a", "{\"a\":1}") as NetworkResponse.Success).value)
        assertEquals("PUT {}", (controller.putRequest("$base/a", "{}") as NetworkResponse.Success).value)
    }

    @Test
    fun streamRequestHandsTheBodyToTheConsumer() = runBlocking {
        // The lambda gets the response stream and its result becomes value: "GET " is 4 bytes, and
        // length is expected to equal the same 4 the server declared.
        val response = controller.request("$base/file") { it.readBytes().size } as NetworkResponse.Success
        assertEquals(4, response.value)
        assertEquals(4L, response.length)
    }

    @Test
    fun errorsAreFailures() = runBlocking {
        val notFound = controller.getRequest("$base/missing")
        // A 404 comes back as a Failure carrying the code, not as an exception.
        assertEquals(404, (notFound as NetworkResponse.Failure).code)
        assertFalse(notFound.isResponseCodeSuccessful())

        // use closes the ServerSocket before the request, so nothing listens on that port; the
        // failed connection must come back as Error.Exception, not as a Failure with a code.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(controller.getRequest("http://127.0.0.1:$closedPort/") is NetworkResponse.Error.Exception)
    }
}
