/*
 * Shows the footer of a web view screen: it inflates the footer layout, sends back, forward, icon
 * and text-link taps to the presenter, and lets the presenter drive what is shown through the
 * FooterContract.View setters. View references live only between onViewCreated and onDestroyView,
 * so setters called outside that span do nothing. Whenever the footer root is laid out with a new
 * measured height, or after a setter flags a change, the icons and the navigation view get a top
 * margin that puts their bottom edge on the footer's bottom edge.
 */
package com.draratix.android.sdk.footer

import app.util.AdWebViewClient.WebUtils
import app.cache.store.DeviceUtils
import app.cache.store.LinkClickListener
import app.cache.store.UrlLinkMovementMethod

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * The [Fragment] that presents the footer
 */
@Keep
internal class FooterFragment : Fragment(), FooterContract.View, LinkClickListener,
    View.OnLayoutChangeListener {
    private var footer: View? = null
    private var textView: TextView? = null
    private var navigationView: View? = null
    private var imageButton1: ImageButton? = null
    private var imageButton2: ImageButton? = null
    private var backButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    /**
     * Last measured footer height in pixels, used as the base for every top margin computed below.
     */
    private var footerHeight: Int = 0
    /**
     * Set by setters that show or hide children, so margins are recomputed on the next layout pass
     * even if the footer height has not changed.
     */
    private var adjustMargins: Boolean = false
    /**
     * Must be assigned before any button or link is tapped, otherwise the click handlers throw
     * UninitializedPropertyAccessException.
     */
    override lateinit var presenter: FooterContract.Presenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.draratix_footer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigationView = view.findViewById(R.id.draratix_navigation_view)
        // Both navigation buttons start disabled and stay so until the presenter calls
        // enableBackNavigation or enableForwardNavigation.
        backButton = view.findViewById<ImageButton>(R.id.draratix_navigate_back)?.apply {
            isEnabled = false
            setOnClickListener {
                presenter.didTapBack()
            }
        }

        forwardButton = view.findViewById<ImageButton>(R.id.draratix_navigate_forward)?.apply {
            isEnabled = false
            setOnClickListener {
                presenter.didTapForward()
            }
        }

        textView = view.findViewById<TextView>(R.id.draratix_footer_text)?.apply {
            // Link taps inside the footer text come back to onLinkedClicked, because this fragment
            // is the LinkClickListener.
            movementMethod = UrlLinkMovementMethod(this@FooterFragment)
        }

        imageButton1 = view.findViewById(R.id.draratix_image_icon_1)
        imageButton2 = view.findViewById(R.id.draratix_image_icon_2)
        // Registering here makes onLayoutChange run after each layout of the root, which is where
        // the margins are set.
        view.addOnLayoutChangeListener(this)
        footer = view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        navigationView = null
        backButton = null
        forwardButton = null
        textView = null
        imageButton2 = null
        imageButton1 = null
        footer = null
    }

    override fun setMinimumHeight(minHeight: Int) {
        // The minimum height arrives in dp and is converted to pixels for the view.
        footer?.minimumHeight = WebUtils.dpToPx(minHeight, context)
    }

    override fun enableBackNavigation(enable: Boolean) {
        backButton?.isEnabled = enable
    }

    override fun enableForwardNavigation(enable: Boolean) {
        forwardButton?.isEnabled = enable
    }

    override fun enableNavigation(enable: Boolean) {
        navigationView?.visibility = if (enable) View.VISIBLE else View.GONE
        adjustMargins = true
    }

    private fun scaledImage(image: Bitmap, width: Int, height: Int): Bitmap? {
        // Sizes arrive in dp; for example, 24 dp becomes 72 px on a screen with a density of 3.
        val scaledWidth = WebUtils.dpToPx(width, context)
        val scaledHeight = WebUtils.dpToPx(height, context)

        return try {
            Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false)
        } catch (ex: IllegalArgumentException) {
            DraraTixLog.e("IllegalArgumentException thrown for scaling bitmap.", ex)
            null
        }
    }

    override fun setIcon1(image: Bitmap, width: Int, height: Int, linkedURL: String?) {
        imageButton1?.setImageBitmap(scaledImage(image, width, height))
        // With a null URL, no listener is set, so any listener from an earlier call stays in
        // place.
        linkedURL?.let {
            imageButton1?.setOnClickListener { presenter.didTapURL(linkedURL) }
        }
        adjustMargins = true
        imageButton1?.visibility = View.VISIBLE
    }

    override fun setIcon2(image: Bitmap, width: Int, height: Int, linkedURL: String?) {
        imageButton2?.setImageBitmap(scaledImage(image, width, height))
        linkedURL?.let {
            imageButton2?.setOnClickListener { presenter.didTapURL(linkedURL) }
        }
        adjustMargins = true
        imageButton2?.visibility = View.VISIBLE
    }

    override fun setText(text: String) {
        // The text is parsed as HTML, so its links become spans that the movement method can route
        // to the presenter.
        textView?.text = DeviceUtils.fromHtmlCompat(text)
        textView?.visibility = View.VISIBLE
    }

    override fun onLinkedClicked(url: String) {
        presenter.didTapURL(url)
    }

    override fun setVisible(visible: Boolean) {
        footer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setBackgroundColor(color: Int) {
        footer?.setBackgroundColor(color)
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Listens only to the footer root; layout changes of any other view are ignored.
        if (v != footer)
            return

        val height = footer?.measuredHeight
        // Margins are recomputed when the height is unknown, when it has changed, or when a setter
        // set adjustMargins; the flag is cleared so a layout pass with the same height does no
        // extra work.
        if (height == null || footerHeight != height || adjustMargins) {
            footerHeight = height ?: 0
            adjustMargins = false

            // update the margins of the icons and the navigation view to the new footer height
            imageButton1?.let {
                adjustImageButtonMargins(it)
            }
            imageButton2?.let {
                adjustImageButtonMargins(it)
            }

            adjustNavigationMargins()
        }
    }

    /**
     * Sets the top margin of the button to the footer height
     * minus the button height.
     */
    private fun adjustImageButtonMargins(imageButton: ImageButton) {
        // Hidden buttons are skipped; setIcon1 and setIcon2 make their button visible and set
        // adjustMargins, so it is handled on the next layout pass.
        if (imageButton.visibility == View.GONE)
            return

        val buttonHeight = imageButton.measuredHeight
        val layoutParams = imageButton.layoutParams as RelativeLayout.LayoutParams
        // For example, a footer of 120 px and a button of 48 px give a top margin of 72 px, so the
        // button's bottom meets the footer's bottom.
        layoutParams.topMargin = footerHeight - buttonHeight
        imageButton.layoutParams = layoutParams
    }

    private fun adjustNavigationMargins() {
        if (navigationView?.visibility == View.GONE)
            return

        val navigationHeight = navigationView?.measuredHeight ?: 0
        val layoutParams = navigationView?.layoutParams as RelativeLayout.LayoutParams
        // Same bottom alignment as for the icons: the footer height minus the measured height of
        // the navigation view.
        layoutParams.topMargin = footerHeight - navigationHeight
        navigationView?.layoutParams = layoutParams
    }

    /**
     * Returns true if the [FooterFragment] has no activity
     * or its activity is finishing.
     */
    override fun isContextInvalid(): Boolean {
        return activity == null || (activity as FragmentActivity).isFinishing
    }
}
