/*
 * As a LifecycleObserver it can follow a lifecycle; SessionController.shutdown calls
 * unregisterReceiver when a session ends.
 */
package app.power

import android.webkit.WebView
import androidx.lifecycle.LifecycleObserver

/**
 * Tracks the device's power save mode and tells ad web views about it.
 */
interface PowerSaveModeListener : LifecycleObserver {
    val isPowerSaveMode: Boolean

    fun notifyWebView(webview: WebView)

    fun unregisterReceiver()
}
