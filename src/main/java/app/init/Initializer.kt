/*
 * SessionController calls initialize with itself and its parameter collector, and calls
 * handleInitError after a failed core update; both answers are handled alike.
 */
package app.init

import com.draratix.android.sdk.model.ParameterCollectorIf

/**
 * Starts the JavaScript core and waits for its answer.
 */
interface Initializer {
    suspend fun initialize(delegator: InitializationDelegator, collector: ParameterCollectorIf): InitResult

    suspend fun handleInitError(message: String): InitResult

    /** Told when the core reports an uncaught error. */
    interface ErrorListener {
        fun reportError(error: String)
    }
}
