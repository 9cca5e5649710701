package com.draratix.android.sdk.utility

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withContext

/***
 * This is a logging utility class
 *
 */
@Keep
object DraraTixLog {

    private const val VERBOSE_LOG = 0
    private const val DEBUG_LOG = 1
    private const val INFO_LOG = 2
    private const val WARNING_LOG = 3
    private const val ERROR_LOG = 4

    private const val SEPARATOR_STR = " ---- @ "

    const val MAX_LOG_SIZE = 800
    private val logMessage = StringBuffer()

    private const val PREF_ALL_LOGGING_ENABLED = "ALL_LOGGING_ENABLED_PREF"

    // Dispatcher used for reading and writing the logging preference.
    internal var ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Gets whether or not we are enabling Log
     */
    private var isLoggingToLogcatEnabled = false

    /**
     * Persisted override that enables logging to logcat
     */
    private var isLoggingOverrideFromServerEnabled = false

    /**
     * Whether log output is also printed to System.out
     */
    private var logToSystemOut = false

    /**
     * Log will appear at the error level.
     */
    @JvmStatic
    fun e(throwable: Throwable) {
        val stackTraceString = Log.getStackTraceString(throwable)
        captureLog(stackTraceString)
        out(stackTraceString, ERROR_LOG)
    }

    /**
     * Log will appear at the error level.
     */
    @JvmStatic
    fun e(msg: String?) {
        if (msg != null) {
            captureLog(msg)
            out(msg, ERROR_LOG)
        }
    }

    /**
     * Log will appear at the error level.
     */
    @JvmStatic
    fun e(msg: String, throwable: Throwable) {
        captureLog(msg, throwable)
        out("$msg\n${Log.getStackTraceString(throwable)}", ERROR_LOG)
    }

    fun i(msg: String, throwable: Throwable) {
        captureLog(msg, throwable)
        out("$msg\n${Log.getStackTraceString(throwable)}", INFO_LOG)
    }

    /**
     * Log will appear at the info level.
     */
    @JvmStatic
    fun i(msg: String?) {
        if (msg != null) {
            captureLog(msg)
            out(msg, INFO_LOG)
        }
    }

    /**
     * Log will appear at the warning level.
     */
    fun w(msg: String, throwable: Throwable) {
        captureLog(msg, throwable)
        out("$msg\n${Log.getStackTraceString(throwable)}", WARNING_LOG)
    }

    /**
     * Log will appear at the warning level.
     */
    @JvmStatic
    fun w(msg: String?) {
        if (msg != null) {
            captureLog(msg)
            out(msg, WARNING_LOG)
        }
    }

    /**
     * Log will appear at the debug level.
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        captureLog(msg)
        // Capture always happens, but debug and verbose reach logcat only when enabled. Info,
        // warning and error are always written out.
        if (isLoggingEnabled()) {
            out(tag, msg, DEBUG_LOG)
        }
    }

    /**
     * Log will appear at the debug level.
     */
    @JvmStatic
    fun d(msg: String?) {
        if (msg != null) {
            captureLog(msg)
            if (isLoggingEnabled()) {
                out(msg, DEBUG_LOG)
            }
        }
    }

    /**
     * Log will appear at the verbose level.
     */
    @JvmStatic
    fun v(msg: String?) {
        if (msg != null) {
            captureLog(msg)
            if (isLoggingEnabled()) {
                out(msg, VERBOSE_LOG)
            }
        }
    }

    /**
     * Logs the message tagged with the calling class's simple name and call site.
     *
     * @param msg : Message to be logged.
     */
    private fun out(
        msg: String,
        logType: Int
    ) {
        // Index 4 assumes a fixed call depth: this overload called from exactly one public log
        // method. Adding a wrapper in between shifts which frame gets reported.
        val ithStackElement = Thread.currentThread().stackTrace[4]
        val ithCallerClassName: String = ithStackElement.className
        val ithCallerSimpleClassName =
            ithCallerClassName.substring(ithCallerClassName.lastIndexOf(".") + 1)
        var className = ithCallerSimpleClassName
        // Drops the last "$" suffix so nested and anonymous classes are tagged by their enclosing
        // name, e.g. "com.x.Foo$1" becomes "Foo".
        val pos = ithCallerSimpleClassName.lastIndexOf("$")
        if (pos != -1) {
            className = ithCallerSimpleClassName.substring(0, pos)
        }
        val fullmessage = "$msg$SEPARATOR_STR$ithStackElement"
        out(className, fullmessage, logType)
    }

    private fun out(
        className: String,
        msg: String,
        logType: Int
    ) {
        // Printed for every level, before the logcat call and regardless of isLoggingEnabled.
        if (logToSystemOut) {
            println("$className - $msg\n")
        }
        when (logType) {
            VERBOSE_LOG -> Log.v(className, msg)
            DEBUG_LOG -> Log.d(className, msg)
            WARNING_LOG -> Log.w(className, msg)
            INFO_LOG -> Log.i(className, msg)
            ERROR_LOG -> Log.e(className, msg)
        }
    }

    /**
     * Synchronized so the trim and the append happen as one step across threads.
     */
    @Synchronized
    private fun captureLog(msg: String) {
        checkBuffer()
        logMessage.append(msg + "\n")
    }

    @Synchronized
    private fun captureLog(msg: String, throwable: Throwable) {
        checkBuffer()
        logMessage.append("$msg $throwable\n")
    }

    private fun checkBuffer() {
        // Trims before appending, so the buffer keeps the newest MAX_LOG_SIZE chars plus the
        // incoming message. At 1000 chars, the first 200 are deleted.
        if (logMessage.length > MAX_LOG_SIZE) {
            logMessage.delete(0, logMessage.length - MAX_LOG_SIZE)
        }
    }

    /**
     * helper method to enable or disable the log
     *
     * @param enabled true to enable the log
     */
    @JvmStatic
    fun enableDebugLogs(enabled: Boolean) {
        isLoggingToLogcatEnabled = enabled
    }

    /**
     * Indicates whether we should be logging or not.
     *
     * Logs if debug logs were enabled or the persisted override is set
     *
     * @return boolean
     */
    internal fun isLoggingEnabled(): Boolean = isLoggingOverrideFromServerEnabled || isLoggingToLogcatEnabled

    /**
     * Enables or disables printing log output to System.out.
     */
    internal fun logToSystemOut(enable: Boolean) {
        logToSystemOut = enable
    }

    /**
     * Get the log messages buffer.
     * @return log messages.
     */
    internal fun getLoggedMessages() = logMessage.toString()

    /**
     * Reset the log message buffer for the next session.
     */
    @Synchronized
    fun resetLoggedMessages() {
        logMessage.delete(0, logMessage.length)
    }

    fun longDebugLog(tag: String, msg: String) {
        // Splits into 4000-char pieces recursively, so a 9000-char message logs as 4000, 4000 and
        // 1000. Recursion depth grows with length.
        if (msg.length > 4000) {
            d(tag, msg.substring(0, 4000))
            longDebugLog(tag, msg.substring(4000))
        } else {
            d(tag, msg)
        }
    }

    @ExperimentalCoroutinesApi
    internal suspend fun setup(context: Context) = withContext(ioDispatcher) {
        // Defaults to false when the preference has never been written.
        isLoggingOverrideFromServerEnabled = context.getSharedPreferences(
            "draratix_prefs_internal",
            Context.MODE_PRIVATE
        ).getBoolean(PREF_ALL_LOGGING_ENABLED, false)
    }

    @ExperimentalCoroutinesApi
    internal suspend fun setAllLoggingEnabled(context: Context, enabled: Boolean): Boolean = withContext(ioDispatcher) {
        // The in-memory flag changes even if the write fails. The returned Boolean is commit()'s
        // result.
        isLoggingOverrideFromServerEnabled = enabled
        val editor = context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE).edit()
        editor.putBoolean(PREF_ALL_LOGGING_ENABLED, enabled)
        editor.commit()
    }
}
