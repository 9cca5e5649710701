/*
 * Forwards presentation lifecycle events (ad closed, sharing presented or closed, app paused or
 * resumed) into a WebView by injecting a call to hyprAdPresentationChanged with one fixed event
 * string per handler. The coroutine scope is the caller's scope with a name added, and script
 * injection is delegated to a WebViewScriptRunner built on the given WebView.
 */
package app.presentation

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebView
import app.cache.store.ScriptRunnerContract
import app.cache.store.WebViewScriptRunner
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

@TargetApi(Build.VERSION_CODES.KITKAT)
class WebViewPresentationController(
        webView: WebView,
        scope: CoroutineScope
) : PresentationEvents, CoroutineScope by scope.plus(CoroutineName("DefaultWebViewPresentationCustomEventController")),
        ScriptRunnerContract by WebViewScriptRunner(webView) {

    override fun onAdClosed() {
        // Android WebView calls must run on the main thread, so each handler hops to
        // Dispatchers.Main and returns without waiting for the script to run.
        launch(Dispatchers.Main) {
            injectScript("hyprAdPresentationChanged", "ad_closed")
        }
    }

    override fun onSharingPresented() {
        launch(Dispatchers.Main) {
            injectScript("hyprAdPresentationChanged", "sharing_presented")
        }
    }

    override fun onSharingClosed() {
        launch(Dispatchers.Main) {
            injectScript("hyprAdPresentationChanged", "sharing_closed")
        }
    }

    override fun onAppPaused() {
        launch(Dispatchers.Main) {
            injectScript("hyprAdPresentationChanged", "app_paused")
        }
    }

    override fun onAppResumed() {
        launch(Dispatchers.Main) {
            injectScript("hyprAdPresentationChanged", "app_resumed")
        }
    }
}
