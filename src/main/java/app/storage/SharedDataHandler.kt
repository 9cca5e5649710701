/*
 * monitorSharedValue registers a listener name for a key; SessionController.shutdown calls
 * clearListeners when a session ends.
 */
package app.storage

/**
 * Gives the JavaScript core the app's default shared preferences.
 */
interface SharedDataHandler {
    val listeners: Map<String, String>

    fun getSharedValue(key: String): String

    fun monitorSharedValue(listener: String, key: String)

    fun clearListeners()
}
