/*
 * Drives EventReporter's offer-completion POST against a loopback HTTP server and checks how the
 * response status maps to a RequestResult and to client-error reports. The server handler parses
 * the request body into `received` and answers with whatever `status` holds, so each test sets
 * `status` before calling complete(). The reporter gets do-nothing engine and thread-assert fakes,
 * a real NetworkController, and an error controller that appends each report to `errors`. Its
 * completionEndpoint points at the port the server was given.
 */
package app.tracking

import app.cache.store.ClientErrorType
import app.controller.JsEngine
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventReporterCompletionTest {
    private var status = 200
    private var received: JSONObject? = null
    /**
     * Port 0 lets the OS pick a free port, which is read back through server.address.port. The
     * handler is registered before start(), so no request can arrive without one. A length of -1
     * in sendResponseHeaders means the response has no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/complete") { exchange ->
            received = JSONObject(exchange.requestBody.bufferedReader().readText())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    private val errors = mutableListOf<Pair<ClientErrorType, Int>>()

    private val reporter = EventReporter(
        jsEngine = object : JsEngine {
            override suspend fun evaluate(value: String, callback: ((String) -> Unit)?) {}
            override fun addJavascriptInterface(obj: Any, name: String) {}
            override fun close() {}
        },
        distributorId = "dist",
        userId = "user",
        baseParameters = object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject().put("distributor_id", "dist")
        },
        clientErrorController = object : ClientErrorControllerIf {
            override fun sendClientError(type: ClientErrorType, message: String, level: Int) {
                errors += type to level
            }
        },
        networkController = NetworkController(),
        threadAssert = object : ThreadAssert {
            override var clientErrorController: ClientErrorControllerIf? = null
            override fun runningOnMainThread() {}
            override fun shouldNeverBeCalled(errorMessage: String?) {}
            override fun runningOnBackgroundThread() {}
        }
    ).apply { completionEndpoint = "http://127.0.0.1:${server.address.port}/complete" }

    @After
    fun stopServer() = server.stop(0)

    /**
     * runBlocking turns the suspend postOfferCompletion into a plain call. The handler assigns
     * `received` before it sends the response, so the body is recorded by the time the result
     * comes back.
     */
    private fun complete() = runBlocking { reporter.postOfferCompletion("user", "reward", "token", "viewing") }

    @Test
    fun successPostsTheCompletion() {
        assertEquals(RequestResult.Success, complete())
        assertEquals("viewing", received!!.getString("viewing_id"))
        assertEquals("reward", received!!.getString("reward_token"))
        // distributor_id is not a parameter of the call; it comes from baseParameters, so the base
        // parameters are merged into the body next to the call's own fields.
        assertEquals("dist", received!!.getString("distributor_id"))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun acceptedIsSuccessButReported() {
        status = 202
        assertEquals(RequestResult.Success, complete())
        // A 202 still yields Success, yet exactly one client error must be reported, of the
        // expected type and at level 5.
        assertEquals(listOf(ClientErrorType.HYPRErrorTypePostOfferQuestionsNotSupported to 5), errors)
    }

    @Test
    fun serverErrorIsFailureWithItsCode() {
        status = 500
        // The cast fails the test with a ClassCastException if the result is not a Failure.
        val result = complete() as RequestResult.Failure
        assertEquals(500, result.code)
    }
}
