package app.presentation

import android.webkit.JavascriptInterface
import app.placement.PlacementImpl

/**
 * Bridge to start the presentation of an ad.
 */
internal interface PresentationBridge {

    /**
     * Start the presentation of the ad.
     */
    fun startPresentation()

    /**
     * Show an ad.
     */
    fun showPresentation(placement: PlacementImpl)

    /**
     * Callbacks from Web Components in Ad Presentation.
     */
    interface WebAdCallbacks {
        /**
         * Called when the ad has started.
         */
        @JavascriptInterface
        fun adStarted(eventData: String)

        /**
         * Called when the ad has finished.
         */
        @JavascriptInterface
        fun adFinished(eventData: String)

        /**
         * Called when the ad has canceled.
         */
        @JavascriptInterface
        fun adCanceled(eventData: String)

        /**
         * Called when the ad has failed to display.
         */
        @JavascriptInterface
        fun adDisplayError(eventData: String, arg: String)

        /**
         * Called when required info should be shown.
         */
        @JavascriptInterface
        fun showRequiredInfo(infoJson: String, placementName: String)

        /**
         * Called when a vast offer should be shown.
         */
        @JavascriptInterface
        fun showVastOffer(offerId: String, engagementTimeInSeconds: Long, creativeId: String, vast: String)

        /**
         * Called when a mraid offer should be shown.
         */
        @JavascriptInterface
        fun showMraidOffer(contentType: String, offerId: String, offerUrl: String, engagementTimeInSeconds: Long, creativeId: String)

        /**
         * Called when a web traffic offer should be shown.
         */
        @JavascriptInterface
        fun showWebtrafficOffer(offerId: String, destinationUrl: String, engagementTimeInSeconds: Long, creativeId: String)

        /**
         * Called when a web offer should be shown.
         */
        @JavascriptInterface
        fun showWebOffer(offerId: String, finalDestinationUrl: String, engagementTimeInSeconds: Long, creativeId: String)

        /**
         * Called when not able to find an ad.
         */
        @JavascriptInterface
        fun showNoAd(placementName: String)

        /**
         * Called when ad rewards the user.
         */
        @JavascriptInterface
        fun adRewarded(id: String, sessionId: String, name: String)

        /**
         * Called when the trampoline page errors.
         */
        @JavascriptInterface
        fun onTrampolineError(message: String)

        /**
         * Called when the trampoline page receives a message.
         */
        @JavascriptInterface
        fun onTrampolineReceived(url: String, placementName: String, offerId: String, responseBody: String)
    }
}
