/*
 * Builds and drives the header bar of a paged web view: a title, a row of page-indicator lines,
 * next and finish buttons, a countdown label, a close button and a progress spinner. onCreateView
 * inflates the layout and caches every child view, so it must run before any PagerView setter, all
 * of which touch those lateinit fields. The presenter pushes state in through the PagerView
 * methods. Button clicks flow back out through the presenter's navigationPresenter.
 */
package com.draratix.android.sdk.header

import android.annotation.TargetApi
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import app.cache.store.DeviceUtils
import app.ui.pager.HeaderPresenter
import app.ui.pager.PagerView
import app.ui.pager.WebTrafficHeaderPresenter
import app.util.AdWebViewClient
import com.draratix.android.R
import java.util.ArrayList

/**
 * Keep stops shrinking tools from removing or renaming the class, and the fragment is instantiated
 * by its class name.
 */
@Keep
class WebTrafficHeaderFragment : Fragment(), PagerView {
    /**
     * Assigned from outside; the click listeners cast it to WebTrafficHeaderPresenter, so the
     * assigned object must be that type when a click arrives.
     */
    override lateinit var presenter: HeaderPresenter

    lateinit var header: View
    lateinit var titleTextView: TextView
    lateinit var closeButton: ImageView
    lateinit var headerContainer: LinearLayout
    /**
     * JvmField exposes the list as a plain field to Java callers. Entries are appended in
     * setPageCount, and their list positions are the indexes that setPageCountState uses.
     */
    @JvmField
    val pageCountLines = ArrayList<View>()
    lateinit var nextButtonText: TextView
    lateinit var nextButtonChevron: ImageView
    lateinit var nextButton: RelativeLayout
    lateinit var finishButtonText: TextView
    lateinit var finishButtonChevron: ImageView
    lateinit var finishButton: RelativeLayout
    lateinit var countDownText: TextView
    lateinit var spinner: ProgressBar
    lateinit var pageCountIndicator: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, so the fragment manager attaches the returned view
        // itself.
        header = inflater.inflate(R.layout.draratix_header, container, false)
        headerContainer = header.findViewById(R.id.draratix_header)
        titleTextView = header.findViewById(R.id.draratix_title)
        closeButton = header.findViewById(R.id.draratix_close_button)
        nextButton = header.findViewById(R.id.draratix_next_container)
        nextButtonText = header.findViewById(R.id.draratix_next)
        nextButtonChevron = header.findViewById(R.id.draratix_next_chevron)
        finishButtonText = header.findViewById(R.id.draratix_finish)
        finishButtonChevron = header.findViewById(R.id.draratix_finish_chevron)
        finishButton = header.findViewById(R.id.draratix_finish_container)
        countDownText = header.findViewById(R.id.draratix_countdown)

        // Every button forwards its click to navigationPresenter and holds no navigation logic of
        // its own.
        finishButton.setOnClickListener {
            (presenter as WebTrafficHeaderPresenter).navigationPresenter.onFinishClicked()
        }

        closeButton.setOnClickListener {
            (presenter as WebTrafficHeaderPresenter).navigationPresenter.onCloseClicked()
        }

        nextButton.setOnClickListener {
            (presenter as WebTrafficHeaderPresenter).navigationPresenter.onNextClicked()
        }

        spinner = header.findViewById(R.id.draratix_progress_spinner)

        pageCountIndicator = header.findViewById(R.id.draratix_page_count)
        return header
    }

    override fun setTitleText(text: String) {
        titleTextView.setText(DeviceUtils.fromHtmlCompat(text))
    }

    override fun setMinHeight(heightInDp: Int) {
        headerContainer.setMinimumHeight(AdWebViewClient.WebUtils.dpToPx(heightInDp, context))
    }

    override fun setBackgroundColor(argb: Int) {
        headerContainer.setBackgroundColor(argb)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun setPageCount(numberOfPages: Int, lineColor: Int) {
        pageCountIndicator.visibility = View.VISIBLE
        for (page in 0 until numberOfPages) {
            activity?.let { activity ->
                // Inflating into the indicator returns the indicator itself; lines added earlier
                // have already been renumbered, so the lookup finds the newly added line.
                val line: View = activity.layoutInflater.inflate(R.layout.draratix_page_count_indicator, pageCountIndicator)
                        .findViewById<View>(R.id.page_count_line)
                line.setBackgroundColor(lineColor)
                // Renumbering the new line moves it off page_count_line, so the next iteration's
                // lookup cannot match it again.
                line.id = page
                pageCountLines.add(line)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun setPageCountState(currentPage: Int, color: Int) {
        pageCountLines[currentPage].setBackgroundColor(color)
    }

    override fun hidePageCount() {
        // INVISIBLE keeps the indicator's space in the layout, unlike the GONE used by the other
        // hide methods.
        pageCountIndicator.visibility = View.INVISIBLE
    }

    override fun showNextButton(text: String, backgroundColor: Int, chevronColor: Int, heightInDp: Int, widthInDp: Int) {
        nextButton.visibility = View.VISIBLE
        nextButtonText.text =
                DeviceUtils.fromHtmlCompat(text)

        // mutate gives this view its own drawable state, so the tint does not spill onto other
        // views that share the background resource.
        nextButton.background.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
        // Sizes are minimums in pixels converted from dp, so longer text can still make the button
        // larger.
        nextButton.minimumHeight = AdWebViewClient.WebUtils.dpToPx(heightInDp, context)
        nextButton.minimumWidth = AdWebViewClient.WebUtils.dpToPx(widthInDp, context)
        nextButtonChevron.setColorFilter(chevronColor, PorterDuff.Mode.SRC_IN)
    }

    override fun hideNextButton() {
        nextButton.visibility = View.GONE
    }

    override fun setCountDown(countDown: String) {
        countDownText.visibility = View.VISIBLE
        countDownText.text = DeviceUtils.fromHtmlCompat(countDown)
    }

    override fun hideCountDown() {
        countDownText.visibility = View.GONE
    }

    override fun showFinishButton(text: String, backgroundColor: Int, chevronColor: Int, heightInDp: Int, widthInDp: Int) {
        finishButton.visibility = View.VISIBLE
        finishButtonText.text =
                DeviceUtils.fromHtmlCompat(text)

        finishButton.background.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
        finishButton.minimumWidth = AdWebViewClient.WebUtils.dpToPx(widthInDp, context)
        finishButton.minimumHeight = AdWebViewClient.WebUtils.dpToPx(heightInDp, context)

        finishButtonChevron.setColorFilter(chevronColor, PorterDuff.Mode.SRC_IN)
    }

    override fun hideFinishButton() {
        finishButton.visibility = View.GONE
    }

    override fun showCloseButton(color: Int) {
        // Does nothing while detached from an activity, and the button keeps its previous look and
        // visibility.
        activity?.let { activity ->
            val resources = activity.resources
            // The theme-taking getDrawable exists from Lollipop on, and older versions use the
            // deprecated one-argument form.
            val drawable: Drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resources.getDrawable(R.drawable.draratix_close_button, null)
            } else {
                @Suppress("DEPRECATION")
                resources.getDrawable(R.drawable.draratix_close_button)
            }
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
            closeButton.setImageDrawable(drawable)
            closeButton.visibility = View.VISIBLE
        }
    }

    fun hideCloseButton() {
        closeButton.visibility = View.GONE
    }

    override fun showProgressSpinner(color: Int) {
        // Tints the spinner's own indeterminate drawable without calling mutate. The no-argument
        // overload below keeps whatever tint is already set.
        spinner.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        spinner.visibility = View.VISIBLE
    }

    override fun showProgressSpinner() {
        spinner.visibility = View.VISIBLE
    }

    override fun hideProgressSpinner() {
        spinner.visibility = View.GONE
    }

    override fun enableCloseButton() {
        // Only toggles clickability; a disabled view delivers no clicks to the close listener, and
        // visibility is left unchanged.
        closeButton.isEnabled = true
    }

    override fun disableCloseButton() {
        closeButton.isEnabled = false
    }

    /**
     * Only delegates to super; the cached view fields and pageCountLines keep their references
     * after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
