/*
 * Tracks the device power-save state and reports it to a web view as a "hyprDevicePowerState"
 * JavaScript event. At construction it reads the state from PowerManager in a coroutine and
 * registers itself for power-save change broadcasts. Each broadcast re-reads the state and
 * re-notifies the last web view given to notifyWebView. All work runs in the supplied scope. The
 * registered flag gates dispatching: registerReceiver sets it and unregisterReceiver clears it.
 */
package com.draratix.android.sdk.powersavemode

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import app.power.PowerSaveModeListener
import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Default implementation of PowerSaveModeListener interface.
 * Listens for [PowerManager.isPowerSaveMode] status.
 * Informs webview about the status.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DefaultPowerSaveModeListener(
        private val context: Context,
        private val powerManager: PowerManager,
        scope: CoroutineScope
) : BroadcastReceiver(), PowerSaveModeListener, CoroutineScope by (scope + CoroutineName("DefaultPowerSaveModeListener")) {

    /**
     * Matches only the power-save change broadcast, so onReceive runs for no other action.
     */
    private val intentFilter = IntentFilter().apply {
        addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
    }

    private var registered: Boolean = false
    /**
     * Holds the last web view passed to notifyWebView while registered; onReceive re-notifies it,
     * and removeWebview drops it.
     */
    private var webview: WebView? = null
    private var powerSaveMode: Boolean = false

    /**
     * The first state is read in a launched coroutine, so isPowerSaveMode reports false until that
     * coroutine runs.
     */
    init {
        launch {
            setPowerSaveMode(powerManager.isPowerSaveMode)
        }
        registerReceiver()
    }

    /**
     * Provides current Device Power Save Mode state.
     */
    override val isPowerSaveMode: Boolean
        get() = powerSaveMode

    internal fun setPowerSaveMode(newPowerSaveMode: Boolean) {
        DraraTixLog.d("isPowerSaveMode set to $newPowerSaveMode")
        powerSaveMode = newPowerSaveMode
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        DraraTixLog.d("${PowerManager.ACTION_POWER_SAVE_MODE_CHANGED} event received")
        // Reads the state again from powerManager rather than from the intent, then pushes it to
        // the stored web view if one is set.
        launch {
            setPowerSaveMode(powerManager.isPowerSaveMode)
            webview?.let { notifyWebView(it) }
        }
    }

    /**
     * Notify webview about current power state by dispatching a hyprDevicePowerState event.
     *
     * @param webview Actual instance of a webView
     */
    override fun notifyWebView(webview: WebView) {
        launch {
            // While unregistered the call does nothing, not even store the web view, so later
            // broadcasts will not reach that web view.
            if (registered) {
                DraraTixLog.d("sending hyprDevicePowerState event...")
                // tracking it for lifecycle purposes.
                this@DefaultPowerSaveModeListener.webview = webview

                // Example: with power save on, the event carries "low_power_mode_on".
                val powerStateString = if (isPowerSaveMode) "low_power_mode_on" else "low_power_mode_off"
                WebUtils.dispatchJsEvent(webview, "hyprDevicePowerState", powerStateString)
            }
        }
    }

    /**
     * Registers Receiver in case it not done prior.
     */
    fun registerReceiver() {
        DraraTixLog.d("Enabling PowerSaveModeListener $this")
        // Set before registering, so it stays true when registration throws because the receiver
        // is already registered.
        registered = true
        try {
            context.registerReceiver(this, intentFilter)
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Receiver $this is already registered!")
        }
    }

    /**
     * Runs on a destroy event when this object observes a lifecycle, so later broadcasts no longer
     * reach the destroyed web view.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun removeWebview() {
        webview = null
    }

    /**
     * Unregisters Receiver in case it not done prior.
     */
    override fun unregisterReceiver() {
        DraraTixLog.d("Disabling PowerSaveModeListener $this")
        // Cleared first, so notifyWebView stops dispatching even if unregistering throws.
        registered = false
        try {
            context.unregisterReceiver(this)
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("Receiver $this cannot be unregistered!")
        }
    }
}
