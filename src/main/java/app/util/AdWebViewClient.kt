/*
 * Connects a WebView to optional page and request callbacks, and gathers the helpers those
 * callbacks and the ad code rely on. AdWebViewClient forwards each WebView event to pageListener
 * or requestInterceptor. With neither set, the WebView keeps its default loading.
 * WebUtils.handleUrlLoading is the URL routing path: it builds an app intent with
 * toThirdPartyAppIntent, launches it through startIfRegistered, and otherwise tries a browser
 * fallback or lets the WebView load. The remaining helpers cover JSON-to-query flattening,
 * argument checks, the start and end of the ad handle held by an AdViewHost, and conversions
 * between dp and px and for colors.
 */
package app.util

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ads.noop.AdViewHost
import app.cache.store.DispatchJsEvent
import app.cache.store.LegacyImageSaver
import app.cache.store.MediaStoreImageSaver
import app.cache.store.NetworkClient
import app.cache.store.PictureDownloaderImpl
import app.cache.store.DeviceUtils
import app.controller.JsEngine
import app.placement.NoOpPlacementDelegate
import app.placement.PlacementImpl
import app.tracking.OfferRequest
import app.tracking.PresentationController
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementType
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Adds no state of its own beyond the two listener fields, so its behaviour is set entirely by
 * what callers assign to them.
 */
class AdWebViewClient : WebViewClient() {
    interface PageListener {
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String,
        )

        /**
         * Its result goes straight back to the WebView: true stops the WebView from loading the
         * url itself.
         */
        fun shouldOverrideUrl(view: WebView, url: String): Boolean
        fun onExternalAppLaunched(view: WebView)
    }

    interface RequestInterceptor {
        fun interceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse?
    }

    /**
     * Both fields start null and can be swapped at any time, because each callback reads the field
     * when it runs.
     */
    var pageListener: PageListener? = null
    var requestInterceptor: RequestInterceptor? = null

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageListener?.onPageStarted(view, url, favicon)
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // A null result, including the case where no interceptor is set, makes the WebView fetch
        // the resource normally.
        return requestInterceptor?.interceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView, url: String) {
        pageListener?.onPageFinished(url)
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // The prefix lets listeners tell errors reported through this older overload apart from
        // any others they receive.
        pageListener?.onReceivedError(
            view, errorCode, "deprecated onReceivedError - $description", failingUrl,
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Comparing with true turns a missing listener into false, so the WebView loads the url.
        return pageListener?.shouldOverrideUrl(view, url) == true
    }

    object WebUtils {
        /**
         * Returns the value to give shouldOverrideUrlLoading, where true means the WebView must
         * not load url. An app that accepts the intent wins first, then a browser_fallback_url
         * extra, and only then does the WebView load a valid url.
         */
        fun handleUrlLoading(listener: PageListener, view: WebView, url: String): Boolean {
            val context: Context = view.context
            // A malformed intent url, or one with a malformed fallback, is ignored: not loaded.
            val intent = try { toThirdPartyAppIntent(url) } catch (e: URISyntaxException) { return true }
            val returnValue: Boolean
            if (startIfRegistered(context, intent)) {
                // Posting delays the listener call until after this method has returned its answer
                // to the WebView.
                view.post { listener.onExternalAppLaunched(view) }
                returnValue = true
            } else if (intent.hasExtra("browser_fallback_url")) {
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")!!
                val fallbackIntent = try { toThirdPartyAppIntent(fallbackUrl) } catch (e: URISyntaxException) { return true }
                // The fallback is resolved just like the first url, so it may also open an app
                // rather than a page.
                if (startIfRegistered(context, fallbackIntent)) {
                    view.post { listener.onExternalAppLaunched(view) }
                    returnValue = true
                } else if (isValidUrl(fallbackUrl)) {
                    view.loadUrl(fallbackUrl)
                    returnValue = true
                } else {
                    returnValue = true
                }
            } else {
                returnValue = !isValidUrl(url)
            }
            DraraTixLog.d("shouldOverrideUrlLoading(url: $url) = $returnValue ")
            return returnValue
        }

        fun createOfferRequest(
            jsEngine: JsEngine,
            distributorID: String,
            userID: String,
            offerType: String,
        ): OfferRequest {
            return PresentationController(jsEngine, distributorID, userID, offerType)
        }

        fun buildThreadCheckMessage(expectedThreadName: String): String {
            var method: String? = null
            var clas: String? = null
            var line = -1
            val stackTrace = Thread.currentThread().stackTrace
            // Frame 4 is counted from the top of the current trace, which starts with
            // getStackTrace and this method. A shorter trace leaves method and class null and line
            // at -1 in the message.
            if (stackTrace.size > 4) {
                val ste = stackTrace[4]
                method = ste.methodName
                clas = ste.className
                line = ste.lineNumber
            }
            return String.format(
                "Method %s must called on the %s Thread. But was calling on the %s thread." +
                        " Class: %s, line: %d",
                method,
                expectedThreadName,
                Thread.currentThread().name,
                clas,
                line,
            )
        }

        fun InputStream.readStreamText(charset: Charset = Charsets.UTF_8): String {
            // Reads the whole stream as text and closes it through use, even if reading fails.
            return bufferedReader(charset).use { it.readText() }
        }

        fun addAllJson(
            target: JSONObject,
            jsonToAdd: JSONObject?,
        ) {
            // A null or empty source leaves target untouched. For any key already in target, the
            // value from jsonToAdd replaces it.
            if (jsonToAdd == null || jsonToAdd.length() <= 0) {
                return
            }
            val keyIterator = jsonToAdd.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                target.put(key, jsonToAdd[key])
            }
        }

        fun buildQueryString(value: String): String {
            return try {
                // Invalid JSON gives an empty string. For example, {"a":{"b":1},"c":[2,3]} gives
                // a%5Bb%5D=1&c%5B%5D=2&c%5B%5D=3, because URLEncoder also encodes the brackets.
                TextUtils.join("&", flattenParams(null, JSONObject(value)))
            } catch (ex: JSONException) {
                ""
            }
        }

        fun flattenParams(
            key: String?,
            value: Any,
        ): List<String> {
            val result = ArrayList<String>()
            when (value) {
                is JSONObject -> {
                    value.keys()
                        .forEach {
                            val childValue = value.get(it)
                            // Nested keys are built outward in, so the path a then b becomes a[b].
                            val flattenedKey = if (key == null) it else String.format("%s[%s]", key, it)
                            result.addAll(flattenParams(flattenedKey, childValue))
                        }
                }
                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        // Each array element repeats the same key with [] appended, giving one
                        // pair per element.
                        val flattenedKey = String.format("%s[]", key)
                        result.addAll(flattenParams(flattenedKey, value[i]))
                    }
                }
                else -> {
                    // A bare scalar with a null key, as at the top level, adds nothing.
                    key?.let {
                        val stringValue = value.toString()
                        val encoded =
                            try {
                                // A JSON null, or the text "null", is written as the encoded key
                                // with no = sign.
                                if (stringValue == "null") {
                                    URLEncoder.encode(it, "UTF-8")
                                } else {
                                    String.format(
                                        "%s=%s",
                                        URLEncoder.encode(it, "UTF-8"),
                                        URLEncoder.encode(stringValue, "UTF-8"),
                                    )
                                }
                            } catch (ex: UnsupportedEncodingException) {
                                // A value that cannot be encoded is dropped rather than failing
                                // the whole query.
                                null
                            }
                        if (encoded != null) {
                            result.add(encoded)
                        }
                    }
                }
            }
            return result
        }

        fun requireNotNull(
            value: Any?,
            message: String?,
        ) {
            // Throws only on null. The exception may carry a null message.
            value ?: throw IllegalArgumentException(message)
        }

        fun requireNotEmpty(
            value: String?,
            message: String?,
        ) {
            // TextUtils.isEmpty is true for both null and "", so both throw.
            TextUtils.isEmpty(value).let {
                if (!it) return
            }
            throw IllegalArgumentException(message)
        }

        fun requireMaxLength(
            value: String,
            length: Int,
            message: String?,
        ) {
            value.length.also {
                // A value exactly length characters long still passes.
                if (it <= length) return
            }
            throw IllegalArgumentException(message)
        }

        fun logError(
            message: String?,
            throwable: Exception?,
        ) {
            // A throwable is always logged. A message alone is logged only when the static flag is
            // true and the message is non-empty.
            val shouldLog = (a.c.a.a.a.c.a &&
                    !TextUtils.isEmpty(message)) || throwable != null
            if (shouldLog) {
                Log.e(
                    "OMIDLIB",
                    message,
                    throwable,
                )
            }
        }

        fun startSession(host: AdViewHost) {
            // Does nothing when the host holds no handle.
            host.getAdHandle()?.a()
        }

        fun endSession(host: AdViewHost) {
            // The teardown runs only while the handle's g is false, and it sets g to true, so a
            // repeat call skips straight to clearing the host's handle.
            val session = host.getAdHandle() as a.c.a.a.a.d.l?
            if (session != null && !session.g) {
                session.d.clear()
                session.e()
                session.g = true
                val driver = session.e_2!!
                driver.c()
                val registry = a.c.a.a.a.e.a_2.c
                // The state is read before the two removals, so the call on the next lines happens
                // only when this removal changes the registry from active to inactive.
                val wasActive = registry.a()
                registry.a.remove(session)
                registry.b.remove(session)
                if (wasActive && !registry.a()) {
                    a.c.a.a.a.e.h.c().b()
                }
                driver.b()
                // Cleared after b() has run on the driver, so that call still has the driver to
                // work with.
                session.e_2 = null
            }
            // Runs in every case, so the host never keeps a handle that this method has seen.
            host.setAdHandle(null)
        }

        fun addFriendlyObstruction(
            host: AdViewHost,
            friendlyObstruction: View,
            purpose: a.c.a.a.a.d.g,
        ) {
            try {
                // An IllegalArgumentException is logged, not rethrown. A missing handle is a
                // no-op.
                host.getAdHandle()?.a(friendlyObstruction, purpose, null)
            } catch (ex: IllegalArgumentException) {
                DraraTixLog.e(
                    "Error registering obstruction with error msg - " + ex.localizedMessage,
                )
            }
        }

        fun clearObstructions(host: AdViewHost) {
            val handle = host.getAdHandle() as a.c.a.a.a.d.l?
            if (handle != null && !handle.g) {
                // The list is cleared only while g is false, and a missing handle is ignored.
                handle.c.clear()
            }
        }

        /**
         * Always builds id 0 with PlacementType.INVALID and a no-op delegate; only the name comes
         * from the caller.
         */
        fun createPlacement(name: String?): Placement =
            PlacementImpl(
                placementDelegate = NoOpPlacementDelegate(),
                id = 0,
                type = PlacementType.INVALID,
                name = name,
            )

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        suspend fun dispatchJsEvent(
            webView: WebView,
            eventName: String,
            eventData: String,
        ) {
            // WebView methods must run on its UI thread, so the event is always sent from
            // Dispatchers.Main whatever the caller's context.
            withContext(Dispatchers.Main) {
                DispatchJsEvent(webView, eventName, eventData).invoke()
            }
        }

        fun dpToPx(
            dp: Int,
            context: Context?,
        ): Int {
            // A null context gives 0. For example, 10 dp at density 2.625 is 26.25, which toInt
            // cuts to 26.
            return context?.let {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp.toFloat(),
                    context.applicationContext.resources.displayMetrics,
                ).toInt()
            } ?: 0
        }

        fun pxToDp(
            px: Int,
            context: Context?,
        ): Int =
            context?.let {
                (px / it.applicationContext.resources.displayMetrics.density).toInt()
            } ?: 0

        fun parseHexColor(hex: String) =
            hex.let {
                // An 8-character value is read as RRGGBBAA and turned into AARRGGBB for
                // Color.parseColor, so 11223344 becomes #44112233. Other lengths pass through
                // unchanged, and parseColor rejects any it cannot read.
                val color = if (it.length == 8) it.substring(6) + it.substring(0, 6) else it
                Color.parseColor("#$color")
            }

        fun JSONObject.getStringOrNull(key: String): String? {
            // JSONObject.isNull is true for a missing key as well as JSON null, so a missing key
            // returns null instead of throwing.
            return if (isNull(key)) null else getString(key)
        }

        @JvmName("getStringOrNullOf")
        fun getStringOrNull(json: JSONObject, key: String): String? = json.getStringOrNull(key)

        fun createNetworkClient(
            networkController: NetworkController,
            appContext: Context,
        ): NetworkClient {
            // From Android Q the image saver writes through MediaStore; older versions use the
            // legacy saver. The network controller is the same in both cases.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PictureDownloaderImpl(
                    networkController = networkController,
                    imageSaver = MediaStoreImageSaver(appContext),
                )
            } else {
                PictureDownloaderImpl(
                    networkController = networkController,
                    imageSaver = LegacyImageSaver(appContext),
                )
            }
        }

        // Wrappers for URLUtil
        fun isValidUrl(url: String): Boolean {
            return URLUtil.isValidUrl(url)
        }

        // Wrappers for Intent and Context
        fun toThirdPartyAppIntent(url: String): Intent {
            // intent: URIs are always parsed; android-app: URIs are added only from API 23.
            val intentUriFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME
            } else {
                Intent.URI_INTENT_SCHEME
            }
            val intent = Intent.parseUri(url, intentUriFlags)
            // BROWSABLE limits matches to activities that accept browser launches. Clearing
            // component and selector means a url cannot name a specific target, so resolution
            // always goes through intent filters.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // NEW_TASK lets the intent start even when context is not an Activity.
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // An activity qualifies if it declares the intent's (non-web) scheme or any authority.
        fun startIfRegistered(
            context: Context,
            intent: Intent,
        ): Boolean {
            // GET_RESOLVED_FILTER fills resolveInfo.filter, which the checks below read.
            val resolved = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.GET_RESOLVED_FILTER,
            )
                .any { resolveInfo ->
                    val matchesScheme = resolveInfo.filter.schemesIterator()?.asSequence()?.any {
                        !DeviceUtils.isWebScheme(it) && intent.data?.scheme == it
                    } ?: false

                    // This is true whenever authoritiesIterator returns non-null; the iterator's
                    // contents are never read.
                    val hasAuthority = resolveInfo.filter.authoritiesIterator()?.run {
                        return@run true
                    } ?: false

                    return@any matchesScheme or hasAuthority
                }

            return if (resolved) {
                DraraTixLog.d("Starting Activity for intent $intent")
                // Starts the caller's intent itself, not the matched ResolveInfo, so the system
                // still picks or asks among the candidates.
                context.startActivity(intent)
                true
            } else {
                false
            }
        }

        /**
         * Launches an external app with the passed url, if an installed activity is registered
         * for it (see [startIfRegistered]).
         *
         * @param context the context used to access packagemanager and launch the activity
         * @param url the url to try and launch
         *
         * @return true if the intent could be started, false otherwise.
         */
        fun startUrlIntent(
            context: Context,
            url: String,
        ): Boolean {
            // A malformed url gives false instead of throwing.
            return try { startIfRegistered(context, toThirdPartyAppIntent(url)) } catch (e: URISyntaxException) { false }
        }

        fun validateImpressionOwner(
            owner: a.c.a.a.a.d.i?,
            creative: a.c.a.a.a.d.f?,
            impression: a.c.a.a.a.d.h?,
        ) {
            // Each null argument passes all three checks. NONE is always rejected, and
            // DEFINED_BY_JAVASCRIPT for either the creative or the impression is rejected when the
            // owner is NATIVE.
            if (owner == a.c.a.a.a.d.i.NONE) {
                throw IllegalArgumentException("Impression owner is none")
            }
            if (creative == a.c.a.a.a.d.f.DEFINED_BY_JAVASCRIPT && owner == a.c.a.a.a.d.i.NATIVE) {
                throw IllegalArgumentException(
                    "ImpressionType/CreativeType can only be defined as " +
                            "DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript",
                )
            }
            if (impression == a.c.a.a.a.d.h.DEFINED_BY_JAVASCRIPT &&
                owner == a.c.a.a.a.d.i.NATIVE
            ) {
                throw IllegalArgumentException(
                    "ImpressionType/CreativeType can only be defined as " +
                            "DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript",
                )
            }
        }

        fun getViewElevation(view: View): Float {
            // Before Lollipop the value is always 0, since View.z only exists from that API level.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                0f
            } else {
                view.z
            }
        }

        fun getObstructionReason(view: View): String? {
            // Attachment is checked first, so a detached view reports notAttached whatever its
            // visibility.
            if (!view.isAttachedToWindow) {
                return "notAttached"
            }
            when (view.visibility) {
                View.GONE -> return "viewGone"
                View.INVISIBLE -> return "viewInvisible"
                // A visible view with nonzero alpha falls through and gets null, meaning no reason
                // was found.
                View.VISIBLE -> if (view.alpha == 0f) return "viewAlphaZero"
                else -> return "viewNotVisible"
            }
            return null
        }

        fun checkNotFinished(session: a.c.a.a.a.d.l) {
            // Throws once g is true; otherwise returns without effect.
            if (session.g) {
                throw IllegalStateException("AdSession is finished")
            }
        }

        fun checkStarted(session: a.c.a.a.a.d.l) {
            // d() must be true before the finished check runs, so a session that was never started
            // reports not started even if g is set.
            if (session.d()) {
                checkNotFinished(session)
            } else {
                throw IllegalStateException("AdSession is not started")
            }
        }
    }
}
