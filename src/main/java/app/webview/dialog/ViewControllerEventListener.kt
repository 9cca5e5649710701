/*
 * Two calls without arguments; what pausing does to the page is left to implementers.
 */
package app.webview.dialog

/**
 * Pauses and resumes the ad's web view.
 */
interface ViewControllerEventListener {
    fun pauseWebView()

    fun resumeWebView()
}
