/*
 * Creates an open measurement session for one VAST video ad and ties it to an Android view.
 * attachView runs every step in order: build a session context from the ad's verification scripts,
 * create the session from a fixed video configuration, register the view, create the ad and video
 * event objects, start the session, signal load with the skip settings, then signal the
 * impression. Most steps catch and log their own errors, so a failed step leaves its field unset
 * and the steps that need that field are skipped. createTracker then hands out video reporting,
 * and detachView ends the session.
 */
package app.ads.noop

import android.view.View
import app.util.AdWebViewClient
import app.vast.model.AdVerification
import app.vast.model.VastAd
import app.webview.tracking.MetricsSource
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog
import java.net.URL
import java.util.ArrayList
import java.util.Collections

class OmAdSession(
    val omPartner: a.c.a.a.a.d.j,
    val omJSContent: String,
    val vastAd: VastAd,
    val customReferenceData: String,
    val assert: ThreadAssert
) : AdViewHost {

    /**
     * The three handles start null. adSession is set by attachView or setAdHandle. adEvents and
     * videoEvents are set only by attachView, and only once adSession exists. None of them are
     * cleared on detach.
     */
    var adSession: a.c.a.a.a.d.b? = null
    var adEvents: a.c.a.a.a.d.a_2? = null
    var videoEvents: a.c.a.a.a.d.m.b? = null

    override fun getAdHandle(): a.c.a.a.a.d.b? = adSession

    override fun setAdHandle(adHandle: a.c.a.a.a.d.b?) {
        adSession = adHandle
    }

    override fun attachView(adView: View) {
        val impressionOwner = a.c.a.a.a.d.i.NATIVE
        val verifications = vastAd.getOmidVerifications()
        // This block catches only IllegalArgumentException, whether it comes from the require
        // checks, the validation or the constructors. attachView then carries on with whatever
        // adSession already holds, which is null on a first call.
        try {
            val adSessionContext: a.c.a.a.a.d.d? =
                createAdSessionContext(verifications)
            // A null context comes from an empty omJSContent. No session is created then, but the
            // later steps still run and skip themselves.
            if (adSessionContext == null) {
                DraraTixLog.e("OM AdSessionContext is null.")
            } else {
                val creativeType = a.c.a.a.a.d.f.VIDEO
                val impressionType = a.c.a.a.a.d.h.BEGIN_TO_RENDER
                AdWebViewClient.WebUtils.requireNotNull(creativeType, "CreativeType is null")
                AdWebViewClient.WebUtils.requireNotNull(impressionType, "ImpressionType is null")
                AdWebViewClient.WebUtils.requireNotNull(impressionOwner, "Impression owner is null")
                AdWebViewClient.WebUtils.validateImpressionOwner(impressionOwner, creativeType, impressionType)
                val config = a.c.a.a.a.d.c(
                    creativeType, impressionType, impressionOwner,
                    impressionOwner, false
                )

                setAdHandle(a.c.a.a.a.d.b.a(config, adSessionContext))
                if (adSession == null) {
                    DraraTixLog.e("OM AdSession is null.")
                }
            }
        } catch (iae: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${iae.localizedMessage}")
        }

        // Reading the handle back through getAdHandle lets the view step also apply to a session
        // supplied earlier through setAdHandle.
        val session = getAdHandle()
        if (session != null) {
            val sessionImpl = session as a.c.a.a.a.d.l
            // The view work is skipped when g is true, or when b() already returns this exact view
            // instance by identity. Repeated calls with the same view therefore do nothing here.
            if (!sessionImpl.g) {
                AdWebViewClient.WebUtils.requireNotNull(adView, "AdView is null")
                if (sessionImpl.b() !== adView) {
                    sessionImpl.a(adView)
                    sessionImpl.e_2.f()
                    // Other registered sessions still holding this view let go of it.
                    val sessions = Collections.unmodifiableCollection(a.c.a.a.a.e.a_2.c.a)
                    if (sessions != null && sessions.size > 0) {
                        for (other in sessions) {
                            if (other !== sessionImpl && other.b() === adView) {
                                other.d.clear()
                            }
                        }
                    }
                }
            }
        }

        // Both event objects are created only when a session exists. If the first succeeds and the
        // second throws, adEvents stays set while videoEvents stays null.
        adSession?.let {
            try {
                adEvents = a.c.a.a.a.d.a_2.a(it)
                videoEvents = a.c.a.a.a.d.m.b.a(it)
            } catch (illegalArgumentException: IllegalArgumentException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${illegalArgumentException.localizedMessage}")
            } catch (illegalStateException: IllegalStateException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${illegalStateException.localizedMessage}")
            }
        }
        // startSession runs even when adSession is null, and it sits outside any try block.
        AdWebViewClient.WebUtils.startSession(this)
        try {
            videoEvents?.let {
                // Only the skippable flag and the skip offset differ between the branches. For
                // example, a skippable ad with skipOffsetSeconds 5 yields (true, 5, true,
                // STANDALONE), and a non-skippable one yields (false, null, true, STANDALONE).
                val vastProperties = if (vastAd.isSkippable) {
                    val skipDelayFromVast = vastAd.skipOffsetSeconds
                    val position = a.c.a.a.a.d.m.c.STANDALONE
                    AdWebViewClient.WebUtils.requireNotNull(position, "Position is null")
                    a.c.a.a.a.d.m.d(true, skipDelayFromVast, true, position)
                } else {
                    val position = a.c.a.a.a.d.m.c.STANDALONE
                    AdWebViewClient.WebUtils.requireNotNull(position, "Position is null")
                    a.c.a.a.a.d.m.d(false, null, true, position)
                }
                it.a(vastProperties)
            }
        } catch (exception: Exception) {
            DraraTixLog.e("Error signaling ad load event with error msg - ${exception.localizedMessage}")
        }
        try {
            // The impression is signalled after startSession and the load signal. With no
            // adEvents, nothing is sent.
            adEvents?.a()
        } catch (illegalArgumentException: IllegalArgumentException) {
            DraraTixLog.e("Error signaling impression with error msg - ${illegalArgumentException.localizedMessage}")
        } catch (illegalStateException: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${illegalStateException.localizedMessage}")
        }
    }

    /**
     * Callers always get a MetricsSource. They get the no-op listener when videoEvents is null,
     * either before attachView or after its creation failed. Otherwise they get an OmVideoEvents
     * bound to the current videoEvents.
     */
    override fun createTracker(duration: Float, volume: Float): MetricsSource {
        return when (val mediaEvents = videoEvents) {
            null -> NoOpAdEventListener()
            else -> OmVideoEvents(
                mediaEvents = mediaEvents,
                duration = duration,
                volume = volume,
                assert = assert,
            )
        }
    }

    /**
     * This only ends the session through WebUtils. The handle fields keep their values, so
     * trackers made earlier still hold their events.
     */
    override fun detachView() {
        AdWebViewClient.WebUtils.endSession(this)
    }

    /**
     * Returns null only when omJSContent is empty; otherwise a context is built even from an empty
     * resource list. Each JavaScript resource of each verification becomes one entry, and an entry
     * that throws is logged and dropped. For example, two resources where one URL cannot be parsed
     * by URL give a list of one.
     */
    fun createAdSessionContext(
        adVerificationScriptResources: List<AdVerification>
    ): a.c.a.a.a.d.d? {
        var adSessionContext: a.c.a.a.a.d.d? = null

        if (omJSContent.isNotEmpty()) {
            val verificationScriptResources: MutableList<a.c.a.a.a.d.k> = ArrayList()
            for (verification in adVerificationScriptResources) {
                verification.javascriptResources.forEach {
                    try {
                        // Non-null verificationParameters must also be non-empty. When they are
                        // null, the resource is built with null parameters.
                        val verificationResource = if (verification.verificationParameters != null) {
                                val vendorKey = verification.vendor
                                val resourceUrl = URL(it.url)
                                val parameters = verification.verificationParameters
                                AdWebViewClient.WebUtils.requireNotEmpty(vendorKey, "VendorKey is null or empty")
                                AdWebViewClient.WebUtils.requireNotNull(resourceUrl, "ResourceURL is null")
                                AdWebViewClient.WebUtils.requireNotEmpty(parameters, "VerificationParameters is null or empty")
                                a.c.a.a.a.d.k(vendorKey, resourceUrl, parameters)
                            } else {
                                val vendorKey = verification.vendor
                                val resourceUrl = URL(it.url)
                                AdWebViewClient.WebUtils.requireNotEmpty(vendorKey, "VendorKey is null or empty")
                                AdWebViewClient.WebUtils.requireNotNull(resourceUrl, "ResourceURL is null")
                                a.c.a.a.a.d.k(vendorKey, resourceUrl, null)
                            }
                        verificationScriptResources.add(verificationResource)
                    } catch (exception: Exception) {
                        DraraTixLog.e("Error converting vast AdVerification to OM VerificationScriptResource - ${exception.localizedMessage}")
                    }
                }
            }
            AdWebViewClient.WebUtils.requireNotNull(omPartner, "Partner is null")
            AdWebViewClient.WebUtils.requireNotNull(omJSContent, "OM SDK JS script content is null")
            AdWebViewClient.WebUtils.requireNotNull(verificationScriptResources, "VerificationScriptResources is null")
            if (customReferenceData != null) {
                // The 256-character limit is checked outside the per-resource try, so a failure
                // here is not caught inside this method.
                AdWebViewClient.WebUtils.requireMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters")
            }
            adSessionContext = a.c.a.a.a.d.d(
                omPartner, null, omJSContent, verificationScriptResources, null,
                customReferenceData, a.c.a.a.a.d.e.NATIVE
            )
        }
        return adSessionContext
    }

    override fun attachOverlay(friendlyObstruction: View, purpose: a.c.a.a.a.d.g, reason: String?) {
        AdWebViewClient.WebUtils.addFriendlyObstruction(this, friendlyObstruction, purpose)
    }

    override fun dismissOverlay() {
        AdWebViewClient.WebUtils.clearObstructions(this)
    }
}
