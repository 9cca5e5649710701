/*
 * Declares evaluating script with an optional string callback, exposing objects to the script, and
 * closing.
 */
package app.controller

/**
 * Runs the JavaScript core and exposes native objects to it.
 */
interface JsEngine {
    suspend fun evaluate(value: String, callback: ((String) -> Unit)? = null)

    fun addJavascriptInterface(obj: Any, name: String)

    fun close()
}
