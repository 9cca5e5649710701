/*
 * Checks which client errors ClientErrorController posts and what each post contains. A local
 * server parses every request body into a queue, so the tests can wait for posts and assert that
 * none arrives. Each controller gets a fixed uid from its parameter collector, a do-nothing JS
 * engine and thread assert, and an IO scope so posts happen in the background.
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientErrorControllerTest {
    private val posted = LinkedBlockingQueue<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/errors") { exchange ->
            posted += JSONObject(exchange.requestBody.bufferedReader().readText())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val endpoint = "http://127.0.0.1:${server.address.port}/errors"

    @After
    fun stopServer() = server.stop(0)

    private fun controller() = ClientErrorController(
        errorReportingEndpoint = endpoint,
        queryParams = object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject().put("uid", "user-1")
        },
        jsEngine = object : JsEngine {
            override suspend fun evaluate(value: String, callback: ((String) -> Unit)?) {}
            override fun addJavascriptInterface(obj: Any, name: String) {}
            override fun close() {}
        },
        networkController = NetworkController(),
        assert = object : ThreadAssert {
            override var clientErrorController: ClientErrorControllerIf? = null
            override fun runningOnMainThread() {}
            override fun shouldNeverBeCalled(errorMessage: String?) {}
            override fun runningOnBackgroundThread() {}
        },
        scope = CoroutineScope(Dispatchers.IO)
    )

    @Test
    fun postsOnlyErrorsAtOrAboveTheThreshold() {
        val controller = controller()
        // Level 2 is below the default threshold and is dropped, while the call without a level
        // uses the default and is posted.
        controller.sendClientError(ClientErrorType.HYPRErrorAdDisplay, "below threshold", 2)
        controller.sendClientError(ClientErrorType.HYPRErrorTypeSDKInternalError, "at default threshold")

        val body = posted.poll(10, TimeUnit.SECONDS)!!
        assertEquals("at default threshold", body.getString("errorMessage"))
        // The error type is sent as its enum ordinal, as a string.
        assertEquals(ClientErrorType.HYPRErrorTypeSDKInternalError.ordinal.toString(), body.getString("errorTypeKey"))
        assertEquals("user-1", body.getString("uid"))
        // A 500 ms wait with nothing queued shows the level-2 error was not posted.
        assertNull(posted.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun theCoreCanLowerTheThreshold() {
        val controller = controller()
        // Lowering the threshold to 2 lets a level-2 error through.
        controller.setErrorConfiguration(endpoint, 2)
        // The posted message is the third argument, and the recorded type is JSON validation.
        controller.sendClientErrorCapture("[]", "ignored", "invalid json", 2)

        val body = posted.poll(10, TimeUnit.SECONDS)!!
        assertEquals("invalid json", body.getString("errorMessage"))
        assertEquals(ClientErrorType.HYPRErrorTypeJsonValidation.ordinal.toString(), body.getString("errorTypeKey"))
    }
}
