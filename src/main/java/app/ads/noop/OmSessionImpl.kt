/*
 * Creates and holds one ad session handle for an ad shown in a WebView. attachView reads
 * sessionData as OmAdSessionParams, builds a d context and a c config from it and from partner,
 * stores the result of b.a through setAdHandle, and then passes this host to
 * WebUtils.startSession. detachView, attachOverlay and dismissOverlay hand this same host to
 * WebUtils, so they act on the handle that attachView stored. The handle stays null until
 * attachView has run.
 */
package app.ads.noop

import a.c.a.a.a.d.b
import a.c.a.a.a.d.c
import a.c.a.a.a.d.d
import a.c.a.a.a.d.e
import a.c.a.a.a.d.g
import a.c.a.a.a.d.i
import a.c.a.a.a.d.j
import android.view.View
import android.webkit.WebView
import app.util.AdWebViewClient.WebUtils
import app.webview.tracking.MetricsSource
import com.draratix.android.sdk.utility.DraraTixLog

class OmSessionImpl(val partner: j, val sessionData: String) :
        AdViewHost {

    /**
     * Starts as null and stays null if a check in attachView throws before setAdHandle is reached.
     */
    var adSession: b? = null

    override fun getAdHandle(): b? {
        return adSession
    }

    override fun setAdHandle(adSession: b?) {
        this.adSession = adSession
    }

    override fun attachView(adView: View) {
        val omAdSessionParams = OmAdSessionParams.fromJson(sessionData)

        // The video events owner is i.JAVASCRIPT only when the parsed params have forVideo set,
        // and i.NONE otherwise.
        var videoEventsOwner = i.NONE
        if (omAdSessionParams.forVideo) {
            videoEventsOwner = i.JAVASCRIPT
        }
        // adView must be a WebView. Any other View fails this cast with ClassCastException, which
        // the catch below does not handle.
        val webView = adView as WebView
        val customData = omAdSessionParams.customData

        /**
         * Validate the inputs with WebUtils, then create and configure
         * a new ad session.
         */
        try {
            WebUtils.requireNotNull(partner, "Partner is null")
            WebUtils.requireNotNull(webView, "WebView is null")
            // A null customData skips the length check. A non-null value is limited to 256
            // characters.
            if (customData != null) {
                WebUtils.requireMaxLength(
                    customData,
                    256,
                    "CustomReferenceData is greater than 256 characters"
                )
            }
            val context =
                d(
                    partner,
                    webView,
                    null,
                    null,
                    null,
                    customData,
                    e.HTML
                )
            val impressionOwner = i.JAVASCRIPT
            WebUtils.requireNotNull(impressionOwner, "Impression owner is null")
            WebUtils.validateImpressionOwner(impressionOwner, null, null)
            val config = c(
                null,
                null,
                impressionOwner,
                videoEventsOwner,
                false
            )
            setAdHandle(
                b.a(
                    config,
                    context
                )
            )
            // A null result is logged rather than thrown.
            if (adSession == null) {
                DraraTixLog.e("OM AdSession is null.")
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // This call sits outside the try block, so it is reached even when the catch above has
        // logged an error.
        WebUtils.startSession(this)
    }

    override fun detachView() {
        WebUtils.endSession(this)
    }

    /**
     * this must be used to detect any viewable objects that will be rendered on top of the ad
     * content. Any non-ad content such as Close Buttons etc..
     */
    override fun attachOverlay(
        friendlyObstruction: View,
        purpose: g,
        description: String?
    ) {
        // description is not passed on to WebUtils.
        WebUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun dismissOverlay() {
        WebUtils.clearObstructions(this)
    }

    /**
     * Ignores duration and volume and returns a new NoOpAdEventListener on each call.
     */
    override fun createTracker(duration: Float, volume: Float): MetricsSource {
        return NoOpAdEventListener()
    }
}
