/*
 * Shows a screen telling the user that no offer is available, using a payload taken from
 * PresentationHolder, and styles its title from the payload's no-ad UI data. The dismissal is
 * reported to the payload's activity result listener on back press, on recreation or on destroy.
 * closedByUser keeps onDestroy from reporting it a second time after the other two.
 */
package com.draratix.android.sdk.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.util.NoOffersPayload
import app.util.PresentationHolder
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * View to show NoAdAvailable Message.
 */
internal class DraraTixNoOffersActivity : AppCompatActivity() {

    /**
     * Set when the user closes the screen or a recreated screen reports, so onDestroy does not
     * report the result a second time.
     */
    private var closedByUser: Boolean = false
    /**
     * Copied from PresentationHolder in onCreate; if the holder is empty, the activity finishes at
     * once.
     */
    var noOffersPayload: NoOffersPayload? = null

    private lateinit var titleView: TextView
    private lateinit var closeButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = PresentationHolder.noOffersPresentation
        if (payload != null) {
            noOffersPayload = payload
        } else {
            DraraTixLog.w("Cancelling ad. Cannot recreate DraraTixNoOffersActivity.")
            finish()
            return
        }

        // A saved state means the activity was recreated, so the ad is reported dismissed and the
        // screen closes instead of being shown again.
        if (savedInstanceState != null) {
            DraraTixLog.d("Cancelling ad because activity was destroyed.")
            closedByUser = true
            noOffersPayload?.activityResultListener?.notifyAdDismissed(false)
            finish()
            return
        }

        setContentView(R.layout.draratix_no_ad)

        closeButton = findViewById(R.id.draratix_close_button)

        closeButton.setOnClickListener {
            // The close button goes through onBackPressed, so both exits report the dismissal in
            // the same way.
            onBackPressed()
        }

        titleView = findViewById(R.id.draratix_no_ad_title)

        val presenter = noOffersPayload
        val uiComponents = presenter?.uiComponents
        val noAdUiData = uiComponents?.noAd
        // The title is styled only when the payload, its UI components and the no-ad data are all
        // present; otherwise the layout defaults remain.
        if (presenter != null && uiComponents != null && noAdUiData != null) {
            titleView.text = noAdUiData.title
            val alpha = 1.0f
            val color = noAdUiData.titleColor
            val textColor = try {
                // The leading # is stripped and added back, so "#FF0000" and "FF0000" both parse.
                Color.parseColor("#" + color.removePrefix("#"))
            } catch (exception: IllegalArgumentException) {
                // Retry with an alpha prefix in case the color has none
                try {
                    // An alpha of 1.0f gives 255, which is "ff" in hex, so the retry parses "#ff"
                    // followed by the raw color string.
                    Color.parseColor("#" + Integer.toHexString((255 * alpha).toInt()) + color)
                } catch (fallbackException: IllegalArgumentException) {
                    DraraTixLog.d(fallbackException.message)
                    // When both attempts fail, the text color becomes 0, a fully transparent color
                    // int.
                    0
                }
            }
            titleView.setTextColor(textColor)
            titleView.textSize = noAdUiData.titleSize.toFloat()
        }
    }

    override fun onBackPressed() {
        closedByUser = true
        noOffersPayload?.activityResultListener?.notifyAdDismissed(false)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Reports the dismissal only if neither onBackPressed nor the recreation path has already
        // done so.
        if (!closedByUser) {
            noOffersPayload?.activityResultListener?.notifyAdDismissed(false)
        }
        super.onDestroy()
    }
}
