/*
 * Exposes the app's default SharedPreferences to the script engine. Scripts read a key's current
 * value as a JSON string and can register a listener object name for each key. Preference changes
 * are pushed back by evaluating that listener object's onValueChanged call with a key/value JSON.
 * The controller registers itself with the engine when constructed, and as a preference change
 * listener on an IO coroutine. clearListeners drops all names and unregisters it.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import app.controller.JsEngine
import com.draratix.android.sdk.assert_.ThreadAssert
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handles requests from the [JsEngine] to access the SharedPreferences.
 *
 * @property appContext Application Context
 * @property jsEngine Javascript Engine
 * @property scope CoroutineScope
 * @property threadAssert ThreadAssert
 */
class SharedDataController(
    appContext: Context,
    private val jsEngine: JsEngine,
    scope: CoroutineScope,
    private val threadAssert: ThreadAssert
) : SharedDataHandler, SharedPreferences.OnSharedPreferenceChangeListener, CoroutineScope {

    /**
     * Coroutines launched without a dispatcher, such as the change callback below, run on the
     * dispatcher of the given scope.
     */
    override val coroutineContext: CoroutineContext = scope.coroutineContext + CoroutineName("PreferencesController")
    internal val preferences: SharedPreferences by lazy {
        // getDefaultSharedPreferencesName exists only from API 24, so older versions open the
        // default file through getDefaultSharedPreferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appContext.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(appContext),
                Context.MODE_PRIVATE
            )
        } else {
            PreferenceManager.getDefaultSharedPreferences(appContext)
        }
    }
    // Written from the script's binder thread, read on the main thread and in coroutines.
    private val listenerNames: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())
    override val listeners: Map<String, String>
        get() = listenerNames

    init {
        jsEngine.addJavascriptInterface(this, "HYPRSharedDataController")
        // Registration touches the lazy preferences for the first time, so the file is opened on
        // IO rather than on the constructing thread.
        launch(Dispatchers.IO) {
            preferences.registerOnSharedPreferenceChangeListener(this@SharedDataController)
        }
    }

    @JavascriptInterface
    override fun getSharedValue(key: String): String {
        threadAssert.runningOnBackgroundThread()
        return JSONObject().apply {
            // The stored type is read from the all map so the matching typed getter is used. For
            // example, an Int 3 gives {"value":3}, while a missing key gives null and put drops
            // it, giving {}.
            val value = when (preferences.all[key]) {
                is Boolean -> preferences.getBoolean(key, false)
                is Float -> preferences.getFloat(key, 0F)
                is Int -> preferences.getInt(key, 0)
                is Long -> preferences.getLong(key, 0L)
                is String -> preferences.getString(key, "")
                else -> null
            }
            put("value", value)
        }.toString()
    }

    @JavascriptInterface
    override fun monitorSharedValue(listener: String, key: String) {
        // Only one listener name is kept per key, so a later call for the same key replaces the
        // earlier name.
        listenerNames[key] = listener
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (listenerNames.containsKey(key) && sharedPreferences != null) {
            // get the current value for key change
            val keyValue = sharedPreferences.all[key]
            // The JSON is built before launching, so it carries the value at the time of the
            // change.
            val json = JSONObject().apply {
                put("key", key)
                put("value", keyValue)
            }.toString()

            launch {
                val js = "${listenerNames[key]}.onValueChanged($json);"
                jsEngine.evaluate(js)
            }
        }
    }

    override fun clearListeners() {
        listenerNames.clear()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }
}
