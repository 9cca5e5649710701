/*
 * Routes WebView chrome events to the owning view controller. New-window requests open a closable
 * web view, file-chooser requests go to the assigned listener, and the video poster falls back to
 * a blank bitmap.
 */
package app.util

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog

internal class BaseWebChromeClient(private val baseViewController: DraraTixBaseViewController): WebChromeClient() {

    /**
     * Stays null until assigned, and while it is null onShowFileChooser returns false.
     */
    var fileChooserListener: FileChooserListener? = null

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        DraraTixLog.d("onCreateWindow called from DraraTixWebChromeClient")

        // Returns true only when the controller added a closable web view and passed resultMsg to
        // it; false tells the WebView that no window was opened.
        return if (baseViewController.addNewClosableWebView()) {
            baseViewController.closableWebView?.onCreateWindow(resultMsg)
            true
        } else {
            false
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The listener is always a FileChooserHandler, which does the actual handling
        return (fileChooserListener as FileChooserHandler?)?.handleFileChooser(filePathCallback) ?: false
    }
    override fun getDefaultVideoPoster(): Bitmap {
        // The fallback is a 10x10 ARGB_8888 bitmap, so the poster is never null.
        return super.getDefaultVideoPoster() ?: Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    interface FileChooserListener
}
