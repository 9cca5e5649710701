/*
 * Drives a footer view from a FooterModel. At construction it registers itself as the view's
 * presenter, decides visibility and applies height, text, background color and navigation state.
 * It also starts coroutines that fetch up to two icons from the image cache. Taps on back, forward
 * and links go to the optional presenters and are skipped when those are null. Later navigation
 * changes can make the footer visible but never hide it.
 */
package app.footer

import app.cache.store.ImageCache
import app.cache.store.ImageResult
import app.util.AdWebViewClient
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FooterPresenter(
    private val urlPresenter: FooterContract.URLPresenter?,
    private val navigationPresenter: FooterContract.NavigationPresenter?,
    model: FooterModel,
    private val view: FooterContract.View,
    enableNavigation: Boolean,
    private val imageCacheManager: ImageCache,
) : FooterContract.Presenter, CoroutineScope {
    /**
     * Icon loads run on the main dispatcher, so the view calls that follow each cache fetch happen
     * on the UI thread.
     */
    override val coroutineContext = Job() + Dispatchers.Main

    init {
        view.presenter = this

        var isVisible = false
        val text = model.text
        if (!model.hidden && !text.isNullOrBlank()) {
            isVisible = true
        }
        // hidden only suppresses visibility that comes from text: a hidden model with an image1 is
        // still shown, while image2 alone never makes the footer visible.
        isVisible = isVisible || model.image1 != null

        view.setVisible(isVisible)

        view.setMinimumHeight(model.minHeight)
        view.enableNavigation(enableNavigation)

        if (!text.isNullOrBlank()) {
            view.setText(text)
        }

        model.backgroundColor?.let { backgroundColor ->
            view.setBackgroundColor(AdWebViewClient.WebUtils.parseHexColor(backgroundColor))
        }

        model.image1?.let { icon1 ->
            if (icon1.width > 0 && icon1.height > 0) {
                launch {
                    val imageResult = imageCacheManager.getImage(icon1.portraitUrl)
                    // The view may have lost its context while the fetch was suspended, so the
                    // result is dropped instead of applied.
                    if (view.isContextInvalid()) {
                        return@launch
                    }

                    if (imageResult is ImageResult.Success) {
                        view.setIcon1(imageResult.value, icon1.width, icon1.height, icon1.link)
                    } else {
                        DraraTixLog.e("Unable to load footer icon1.")
                    }

                }
            }
        }

        model.image2?.let { icon2 ->
            if (icon2.width > 0 && icon2.height > 0) {
                launch {
                    val imageResult = imageCacheManager.getImage(icon2.portraitUrl)
                    if (view.isContextInvalid()) {
                        return@launch
                    }

                    if (imageResult is ImageResult.Success) {
                        view.setIcon2(imageResult.value, icon2.width, icon2.height, icon2.link)
                    } else {
                        DraraTixLog.e("Unable to load footer icon2.")
                    }
                }
            }
        }
    }

    override fun didTapBack() {
        navigationPresenter?.didTapBack()
    }

    override fun didTapForward() {
        navigationPresenter?.didTapForward()
    }

    override fun didTapURL(url: String) {
        urlPresenter?.didTapURL(url)
    }

    override fun enableForwardNavigation(enable: Boolean) {
        // Enabling either navigation direction forces the footer visible; disabling one leaves
        // visibility unchanged.
        if (enable) {
            view.setVisible(true)
        }

        view.enableForwardNavigation(enable)
    }

    override fun enableBackwardNavigation(enable: Boolean) {
        if (enable) {
            view.setVisible(true)
        }

        view.enableBackNavigation(enable)
    }

    override fun setVisible(visible: Boolean) {
        view.setVisible(visible)
    }
}
