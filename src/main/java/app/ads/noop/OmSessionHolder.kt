/*
 * Declares the Open Measurement session steps: starting a session for an ad view with its VAST ad,
 * adding obstructions, and finishing it.
 */
package app.ads.noop

import android.view.View
import app.vast.model.VastAd

/**
 * Holds the Open Measurement session of the ad on screen.
 */
interface OmSessionHolder {
    fun startSession(adView: View, vastAd: VastAd, customData: String): Boolean
    fun finishSession()
    fun addFriendlyObstruction(friendlyObstruction: View, purpose: a.c.a.a.a.d.g, description: String?)
}
