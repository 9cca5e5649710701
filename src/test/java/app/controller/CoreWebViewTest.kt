/*
 * Checks that loadSharedJs completes once even when the page-finished callback fires a second
 * time.
 */
package app.controller

import android.os.Looper
import android.webkit.WebView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreWebViewTest {
    @Test
    fun aLoadThatFinishesTwiceIsReportedOnce() {
        val context = RuntimeEnvironment.getApplication()
        val core = CoreWebView(context).apply { webview = WebView(context).apply { settings.javaScriptEnabled = true } }
        val results = mutableListOf<Boolean>()
        // MainScope runs on the main looper, so idle() drives the load and resumes the coroutine
        // with its result.
        MainScope().launch { results += core.loadSharedJs("var loaded = true;") }
        shadowOf(Looper.getMainLooper()).idle()

        // A frame or a redirect reports the same load finished again.
        shadowOf(core.webview).webViewClient.onPageFinished(core.webview, "file://")
        shadowOf(Looper.getMainLooper()).idle()

        // A single true entry shows the repeated onPageFinished was not reported again.
        assertEquals(listOf(true), results)
    }
}
