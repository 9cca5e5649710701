package com.draratix.android.sdk.footer

import app.mvp.MvpView

import android.graphics.Bitmap

import androidx.annotation.Keep

import app.mvp.BasePresenter

/**
 * Both sides of the footer MVP pair, plus narrower callback interfaces for URL taps and navigation
 * taps.
 */
@Keep
internal interface FooterContract {
    @Keep
    interface Presenter : BasePresenter {
        fun didTapForward()

        fun didTapBack()

        /**
         * The URL comes from a tapped footer icon that has a linked URL, or from a link in the
         * footer text.
         */
        fun didTapURL(url: String)

        fun setVisible(visible: Boolean)

        fun enableForwardNavigation(enable: Boolean)

        fun enableBackwardNavigation(enable: Boolean)
    }

    @Keep
    interface View : MvpView<FooterContract.Presenter> {
        /**
         * Sets the footer visible or hidden depending on the provided boolean value
         */
        fun setVisible(visible: Boolean)

        /**
         * Sets the footer background color
         */
        fun setBackgroundColor(color: Int)

        /**
         * Sets the minimum height for the footer view
         */
        fun setMinimumHeight(minHeight: Int)

        /**
         * Call to enable or disable navigation buttons in the footer view
         */
        fun enableNavigation(enable: Boolean)

        /**
         * Call to enable or disable forward button in the footer view
         */
        fun enableForwardNavigation(enable: Boolean)

        /**
         * Call to enable or disable back button in the footer view
         */
        fun enableBackNavigation(enable: Boolean)

        /**
         * Call to set HTML text in the footer
         */
        fun setText(text: String)

        /**
         * Call to set the first footer icon.
         */
        fun setIcon1(image: Bitmap, width: Int, height: Int, linkedURL: String?)

        /**
         * Call to set the second footer icon.
         */
        fun setIcon2(image: Bitmap, width: Int, height: Int, linkedURL: String?)

        /**
         * Lets callers skip view updates once the host is gone; the fragment returns true when it
         * has no activity or the activity is finishing.
         */
        fun isContextInvalid(): Boolean
    }

    /**
     * Interface for handling linked URL click events
     */
    @Keep
    interface URLPresenter {
        /**
         * Notifies the interface a URL was tapped.
         */
        fun didTapURL(url: String)
    }

    /**
     * Interface for handling navigation click events
     */
    @Keep
    interface NavigationPresenter {
        /**
         * Notifies the interface the forward button was tapped
         */
        fun didTapForward()

        /**
         * Notifies the interface the back button was tapped
         */
        fun didTapBack()
    }
}
