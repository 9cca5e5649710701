/*
 * Forwards the chooser callback unchanged to the controller's openFileChooser. WebView expects
 * filePathCallback to receive a value, null for a cancel, before it will offer another chooser.
 */
package app.util

import android.net.Uri
import android.webkit.ValueCallback
import com.draratix.android.sdk.activity.DraraTixBaseFullScreenWebViewController

/**
 * Hands a page's file chooser request to the full screen controller.
 */
internal class FileChooserHandler(private val controller: DraraTixBaseFullScreenWebViewController) :
    BaseWebChromeClient.FileChooserListener {
    fun handleFileChooser(filePathCallback: ValueCallback<Array<Uri>>) = controller.openFileChooser(filePathCallback)
}
