// Stand-in for the DraraTix ad server: HTTPS on 127.0.0.1, serves what a JSON data file names, records every request.
package com.draratix.android.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * `val server = AdServer(File("stubs/server/ads.json")).start()`, then `DraraTixProperties.baseUrl = server.baseUrl`;
 * read back with `server.requests("/offer_completion")`, stop with `server.close()`. `{{base}}` in the data stands
 * for [baseUrl]. start() makes this JVM trust the server's certificate (and only it).
 *
 * Paths: POST /sdk/init, /sdk/ad, /sdk/user_info, /viewings (a new viewing: the trampoline), /ad_progress,
 * /events/..., /client_error_captures, /offer_completion/complete, /sharings, PUT /viewings/{id};
 * pages: /embedded_offers/player and /preload/player (POSTed with the ad's form parameters), /thank_you, /pages/...;
 * GET /vast/{adId}, /media/..., /images/..., /pixel/..., /js/sdk_core.js.
 */
class AdServer(dataText: String) : AutoCloseable {
    constructor(dataFile: File) : this(dataFile.readText())

    class Request(val method: String, val path: String, val query: String, val body: String) {
        fun json() = JSONObject(body)

        fun form(): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

        override fun toString() = "$method $path${if (query.isEmpty()) "" else "?$query"} $body"
    }

    private class Answer(val status: Int, val type: String, val body: ByteArray)

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl = "https://127.0.0.1:${server.address.port}"
    private val data = JSONObject(dataText.replace("{{base}}", baseUrl))
    private val placements = data.getJSONArray("placements").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val recorded = CopyOnWriteArrayList<Request>()
    private val viewings = AtomicInteger()

    /** Every request so far, in arrival order. */
    val requests: List<Request> get() = recorded.toList()

    fun requests(pathPrefix: String) = recorded.filter { it.path.startsWith(pathPrefix) }

    fun start(): AdServer {
        server.httpsConfigurator = HttpsConfigurator(trustedContext())
        server.executor = Executors.newCachedThreadPool { Thread(it, "ad-server").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(exchange.requestMethod, uri.path, uri.rawQuery ?: "",
            exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        recorded += request
        val answer = try {
            answer(request)
        } catch (e: Exception) {
            Answer(500, "text/plain", e.toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    private fun answer(request: Request): Answer {
        val path = request.path
        return when {
            path == "/sdk/init" -> init(request.json())
            path == "/sdk/ad" -> json(ad(request.json()))
            path == "/viewings" && request.method == "POST" -> json(viewing(request.json().getString("ad_id")))
            path == "/embedded_offers/player" || path == "/preload/player" -> html(offerPage(request.form()["ad_id"]!!))
            path == "/thank_you" -> html(THANK_YOU_SCRIPT)
            path.startsWith("/pages/") -> html("")
            path.startsWith("/vast/") -> vast(path.substringAfterLast('/'))
            path.startsWith("/media/") -> Answer(200, "video/mp4", ByteArray(2048) { (it % 251).toByte() })
            path.startsWith("/images/") -> Answer(200, "image/png", png)
            path.startsWith("/pixel/") -> Answer(200, "image/gif", ByteArray(0))
            path == "/js/sdk_core.js" -> Answer(200, "application/javascript",
                File(data.getJSONObject("update_javascript").getString("file")).readBytes())
            request.method == "POST" || request.method == "PUT" -> json(JSONObject())
            else -> Answer(404, "text/plain", ByteArray(0))
        }
    }

    // Placements and endpoints; a newer core when the data names one above the caller's js_version.
    private fun init(request: JSONObject): Answer {
        val status = data.optInt("init_status", 200)
        if (status != 200) return Answer(status, "application/json", """{"error":"status $status"}""".toByteArray())
        val answer = JSONObject()
            .put("placements", JSONArray(placements.map { p ->
                JSONObject().put("id", p.getLong("id")).put("name", p.getString("name")).put("type", p.getString("type"))
                    .putOpt("reward_text", p.opt("reward_text")).putOpt("reward_quantity", p.opt("reward_quantity"))
            }))
            .put("error_reporting", JSONObject().put("endpoint", "$baseUrl/client_error_captures")
                .put("severity_level", data.optInt("error_severity_level", 3)))
            .put("completion_endpoint", "$baseUrl/offer_completion/complete")
            .put("sharing_endpoint", "$baseUrl/sharings")
            .put("duration_update_endpoint", "$baseUrl/viewings")
            .put("ui_components", data.optJSONObject("ui_components") ?: JSONObject())
            .putOpt("om_sdk", data.optJSONObject("om_sdk"))
        data.optJSONObject("update_javascript")?.let { update ->
            if (request.optInt("js_version") < update.getInt("version")) {
                answer.put("update_javascript", JSONObject().put("url", "$baseUrl/js/sdk_core.js")
                    .put("version", update.getInt("version")).put("timeout", update.optInt("timeout", 30)))
            }
        }
        return json(answer)
    }

    // The placement's ad, or no "ad" (no fill) when the data gives none.
    private fun ad(request: JSONObject): JSONObject {
        val placement = placements.first { it.getLong("id") == request.optLong("placement_id") }
        return JSONObject().putOpt("ad", placement.optJSONObject("ad"))
            .putOpt("required_info", placement.optJSONArray("required_info"))
            .putOpt("expires_in_seconds", placement.opt("expires_in_seconds"))
    }

    private fun placementOfAd(adId: String) = placements.first { it.optJSONObject("ad")?.optString("id") == adId }

    // A new viewing of an ad: the viewing config, the thank-you page, web traffic's sdk config and impressions.
    private fun viewing(adId: String): JSONObject {
        val placement = placementOfAd(adId)
        val n = viewings.incrementAndGet()
        val viewingId = "viewing-$n"
        val webTraffic = placement.optJSONObject("web_traffic")?.let { JSONObject(it.toString()) }
        val config = JSONObject((placement.optJSONObject("viewing") ?: JSONObject()).toString())
            .put("viewing_id", viewingId).put("token", "token-$n")
            .put("reward_token", placement.getJSONObject("ad").optString("reward_token"))
        webTraffic?.let { wt ->
            wt.put("viewing_id", viewingId)
            if (!wt.has("completion_url")) wt.put("completion_url", "$baseUrl/thank_you?viewing_id=$viewingId")
            val urls = wt.getJSONArray("urls")
            if (!config.has("urls")) config.put("urls", JSONArray((0 until urls.length()).map { urls.getJSONObject(it).getString("url") }))
        }
        return JSONObject().put("viewing_config", config).put("completion_url", "$baseUrl/thank_you?viewing_id=$viewingId")
            .putOpt("sdk_config", webTraffic).put("impressions", placement.optJSONArray("impressions") ?: JSONArray())
    }

    // The catalog frame (or MRAID preload) page of an ad: its viewer's script, then the creative's.
    private fun offerPage(adId: String): String {
        val type = placementOfAd(adId).getJSONObject("ad").getString("type")
        if (type == "vast_video") return THANK_YOU_SCRIPT
        val viewing = viewing(adId)
        val trampoline = "A.setTrampoline(JSON.stringify(${viewing.getJSONObject("viewing_config")}));"
        return "var A = AndroidOfferViewerJavascriptInterface;\n" + when (type) {
            "web_traffic" -> "A.pageReady();\n$trampoline\nA.startWebtraffic(JSON.stringify(${viewing.opt("sdk_config")}));"
            "mraid" -> """
                function noop() {}
                var shown = false;
                var draratix = { setDefaultPosition: noop, setCurrentPosition: noop, setMaxSize: noop, setScreenSize: noop,
                  fireSizeChangeEvent: noop, fireStateChangeEvent: noop, setSupports: noop,
                  fireViewableChangeEvent: function (viewable) {
                    if (!viewable || shown) return;
                    shown = true;
                    $trampoline
                    mraidJSInterface.useCustomClose(false);
                    setTimeout(function () { A.payoutComplete(); A.adDidComplete(); mraidJSInterface.close(); }, 1000);
                  } };
                A.pageReady();
                """.trimIndent()
            else -> "A.pageReady();\n$trampoline\n" +
                "setTimeout(function () { A.payoutComplete(); A.adDidComplete(); A.closeAd(); }, 1000);"
        }
    }

    private fun vast(adId: String): Answer {
        val vast = placementOfAd(adId).get("vast")
        val xml = if (vast is JSONArray) (0 until vast.length()).joinToString("\n") { vast.getString(it) } else vast.toString()
        return Answer(200, "application/xml", xml.toByteArray())
    }

    private fun json(body: JSONObject) = Answer(200, "application/json", body.toString().toByteArray())

    private fun html(script: String) = Answer(200, "text/html",
        "<!DOCTYPE html><html><body><p>DraraTix stand-in page</p><script>\n$script\n</script></body></html>".toByteArray())

    private companion object {
        const val THANK_YOU_SCRIPT = "var A = AndroidOfferViewerJavascriptInterface;\nA.pageReady();\n" +
            "setTimeout(function () { A.payoutComplete(); A.adDidComplete(); A.closeAd(); }, 1000);"
        val PASSWORD = "stand-in".toCharArray()

        val png: ByteArray by lazy {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", it) }
                .toByteArray()
        }

        // A fresh EC key with a self-signed certificate; this JVM's HTTPS trusts it alone.
        fun trustedContext(): SSLContext {
            val keys = KeyPairGenerator.getInstance("EC", "SunEC").apply { initialize(256) }.generateKeyPair()
            val cert = selfSigned(keys)
            val store = KeyStore.getInstance("PKCS12", "SUN").apply {
                load(null, null)
                setKeyEntry("server", keys.private, PASSWORD, arrayOf(cert))
            }
            val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, PASSWORD) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(store) }.trustManagers
            val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, trustManagers, null) }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" || host == "localhost" }
            return context
        }

        // X.509 v1, CN=127.0.0.1, ecdsa-with-SHA256, valid from a day ago for a year (DER by hand: the JDK has no builder).
        fun selfSigned(keys: KeyPair): X509Certificate {
            val algorithm = der(0x30, der(0x06, bytes(0x2a, 0x86, 0x48, 0xce, 0x3d, 0x04, 0x03, 0x02)))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0c, "127.0.0.1".toByteArray()))))
            val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = System.currentTimeMillis()
            val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
                der(0x17, time.format(Date(now + 365 * 86_400_000L)).toByteArray()))
            val tbs = der(0x30, der(0x02, bytes(0x01)), algorithm, name, validity, name, keys.public.encoded)
            val signature = Signature.getInstance("SHA256withECDSA", "SunEC").run { initSign(keys.private); update(tbs); sign() }
            val cert = der(0x30, tbs, algorithm, der(0x03, bytes(0x00) + signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
        }

        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

        fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { all, part -> all + part }
            val length = when {
                body.size < 0x80 -> bytes(body.size)
                body.size < 0x100 -> bytes(0x81, body.size)
                else -> bytes(0x82, body.size shr 8, body.size and 0xff)
            }
            return bytes(tag) + length + body
        }
    }
}
