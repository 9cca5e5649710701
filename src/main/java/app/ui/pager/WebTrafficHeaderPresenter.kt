/*
 * Drives a PagerView header from a WebTrafficHeader model. On construction the presenter registers
 * itself as the view's presenter, applies the background color and minimum height, and shows the
 * close button only if asked to. updateCountDown puts the header into countdown mode by hiding
 * both buttons and the spinner. reset returns the header to a blank state.
 */
package app.ui.pager

import app.util.AdWebViewClient.WebUtils
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.UnknownFormatConversionException

internal class WebTrafficHeaderPresenter(internal val headerUIModel: WebTrafficHeader,
                                         internal val webTrafficHeaderView: PagerView,
                                         private val closeButtonVisible : Boolean,
                                         internal val navigationPresenter: PagerNavigator)
    : HeaderPresenter {

    init {
        webTrafficHeaderView.presenter = this
        if (closeButtonVisible) {
            webTrafficHeaderView.showCloseButton(WebUtils.parseHexColor(headerUIModel.closeButtonColor))
        }
        webTrafficHeaderView.setBackgroundColor(WebUtils.parseHexColor(headerUIModel.bgColor))
        webTrafficHeaderView.setMinHeight(headerUIModel.minimumHeaderHeight)
    }

    override fun updateCountDown(time: String) {
        webTrafficHeaderView.hideFinishButton()
        webTrafficHeaderView.hideNextButton()
        webTrafficHeaderView.hideProgressSpinner()
        val timeString: String
        try {
            // The model's template wraps the time. For example, the default "<font
            // color='#5D5D5D'><b>%s</b></font>" with "5" yields that markup around 5. Only
            // UnknownFormatConversionException falls back to the raw time; other format exceptions
            // propagate to the caller.
            timeString = String.format(headerUIModel.countDownText, time)
        } catch (f: UnknownFormatConversionException) {
            //we still want to show the time. Other formatting won't work here but the time will show without the countdown text.
            DraraTixLog.e("UnknownFormatConversionException formatting time.  Using default time format.")
            webTrafficHeaderView.setCountDown(time)
            return
        }
        webTrafficHeaderView.setCountDown(timeString)
    }

    override fun reset() {
        webTrafficHeaderView.hideCountDown()
        webTrafficHeaderView.hideFinishButton()
        webTrafficHeaderView.hideNextButton()
        webTrafficHeaderView.setTitleText("")
        webTrafficHeaderView.hidePageCount()
        webTrafficHeaderView.hideProgressSpinner()
        // reset shows the close button even when closeButtonVisible was false at construction.
        webTrafficHeaderView.showCloseButton(WebUtils.parseHexColor(headerUIModel.closeButtonColor))
    }
}
