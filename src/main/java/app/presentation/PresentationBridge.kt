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
        fun adStarted(placementName: String)

        /**
         * Called when the ad has finished.
         */
        @JavascriptInterface
        fun adFinished(placementName: String)

        /**
         * Called when the ad has canceled.
         */
        @JavascriptInterface
        fun adCanceled(placementName: String)

        /**
         * Called when the ad has failed to display.
         */
        @JavascriptInterface
        fun adDisplayError(placementName: String, errorMsg: String)

        /**
         * Called when required info should be shown.
         */
        @JavascriptInterface
        fun showRequiredInfo(requiredInfoString: String, uiComponentsString: String)

        /**
         * Called when a vast offer should be shown.
         */
        @JavascriptInterface
        fun showVastOffer(adJSONString: String, timeout: Long, params: String, omCustomData: String)

        /**
         * Called when a mraid offer should be shown.
         */
        @JavascriptInterface
        fun showMraidOffer(adJSONString: String, uiComponentsString: String, placementName: String, timeout: Long, params: String)

        /**
         * Called when a web traffic offer should be shown.
         */
        @JavascriptInterface
        fun showWebtrafficOffer(adJSONString: String, uiComponentsString: String, timeout: Long, params: String)

        /**
         * Called when a web offer should be shown.
         */
        @JavascriptInterface
        fun showWebOffer(adJSONString: String, uiComponentsString: String, timeout: Long, params: String)

        /**
         * Called when not able to find an ad.
         */
        @JavascriptInterface
        fun showNoAd(uiComponentsString: String)

        /**
         * Called when ad rewards the user.
         */
        @JavascriptInterface
        fun adRewarded(placementName: String, rewardText: String, rewardQuantity: String)

        /**
         * Called when the trampoline page errors.
         */
        @JavascriptInterface
        fun onTrampolineError(error: String)

        /**
         * Called when the trampoline page receives a message.
         */
        @JavascriptInterface
        fun onTrampolineReceived(trampoline: String, completionUrl: String, sdkConfig: String, impressions: String)
    }
}
