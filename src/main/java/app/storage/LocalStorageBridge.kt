package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import app.controller.JsEngine

/**
 *  Handles get and set item requests from the webview.
 *
 *  @property appContext Application Context
 *  @param jsEngine Javascript engine on which this class registers its JavaScriptInterface methods
 */
class LocalStorageBridge(appContext: Context, jsEngine: JsEngine) {

    /**
     * The preferences are created on the first script call, not when the bridge is built.
     */
    internal val preferences by lazy(appContext::createPreferences)

    init {
        // Registering in init makes getItem and setItem callable from page scripts under this name
        // once the bridge exists.
        jsEngine.addJavascriptInterface(this, "draraTixLocalStorage")
    }

    @JavascriptInterface
    fun getItem(key: String): String? {
        return when (key) {
            KEY_AD_ID_OPTED_OUT -> {
                // defaults to "false" when the value has not been stored yet
                preferences.getString(key, "false")
            }
            else -> preferences.getString(key, null)
        }
    }

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        // apply() writes to disk later, but a following getItem in this process already sees the
        // new value.
        preferences.edit().putString(key, value).apply()
    }

    private companion object {
        const val KEY_AD_ID_OPTED_OUT = "ad_id_opted_out"
    }
}

private fun Context.createPreferences(): SharedPreferences =
    getSharedPreferences("draratix_local_storage", Context.MODE_PRIVATE)
