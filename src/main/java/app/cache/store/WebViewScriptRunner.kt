package app.cache.store

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebView
import app.util.AdWebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebViewScriptRunner(
    val webView: WebView
) : ScriptRunnerContract {

    /**
     * WebView calls must run on the main thread, so injection switches to Dispatchers.Main
     * whatever the caller's dispatcher is.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override suspend fun injectScript(eventName: String, eventData: String): Unit = withContext(Dispatchers.Main) {
        // the minimum API level is declared on this function, not on the interface
        AdWebViewClient.WebUtils.dispatchJsEvent(webView, eventName, eventData)
    }
}
