/*
 * Five notifications without arguments, covering ad close, the sharing overlay, and app pause and
 * resume.
 */
package app.presentation

/**
 * Presentation changes told to the ad page. Implemented by [WebViewPresentationController].
 */
interface PresentationEvents {
    fun onAdClosed()

    fun onSharingPresented()

    fun onSharingClosed()

    fun onAppPaused()

    fun onAppResumed()
}
