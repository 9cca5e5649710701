/*
 * Exposes JavaScript-callable methods to a WebView page and forwards each call unchanged to the
 * current delegate. The delegate can be swapped or cleared at any time. While it is null, every
 * page call is silently dropped.
 */
package app.web.callbacks

import android.webkit.JavascriptInterface

internal class JsBridge(
    @Volatile private var delegate: WebPageCallbacks?
) : WebPageCallbacks {

    /**
     * Passing null detaches the bridge, and later page calls return without doing anything.
     */
    fun setDelegate(delegate: WebPageCallbacks?) {
        this.delegate = delegate
    }

    @JavascriptInterface
    override fun pageReady() {
        delegate?.pageReady()
    }

    @JavascriptInterface
    override fun payoutComplete() {
        delegate?.payoutComplete()
    }

    @JavascriptInterface
    override fun adDidComplete() {
        delegate?.adDidComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        delegate?.closeAd()
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        delegate?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun setClosable(closable: Boolean) {
        delegate?.setClosable(closable)
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        delegate?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun abort(context: String) {
        delegate?.abort(context)
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        delegate?.setTrampoline(trampoline)
    }

    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
        delegate?.startWebtraffic(webTrafficJsonString)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        delegate?.startOMSession(sessionData)
    }

    @JavascriptInterface
    override fun endOMSession() {
        delegate?.endOMSession()
    }
}
