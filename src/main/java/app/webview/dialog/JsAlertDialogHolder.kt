/*
 * Button names map by position to the positive, negative and neutral buttons, and names past the
 * third are ignored. Back and outside taps don't cancel the dialog. The lateinit presenter is read
 * only when a button is tapped, so it must be set by then. alertDialog keeps the last dialog
 * shown.
 */
package app.webview.dialog

import android.app.AlertDialog
import android.content.Context

/**
 * Shows a page's alert with up to three buttons; a tap is reported to the presenter by name.
 */
internal class JsAlertDialogHolder : JsAlertDialogView {
    override lateinit var presenter: AlertDialogContract
    var alertDialog: AlertDialog? = null

    fun show(context: Context, title: String?, message: String, buttonNames: List<String>) {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
        buttonNames.getOrNull(0)?.let { name -> builder.setPositiveButton(name) { _, _ -> presenter.onButtonClicked(name) } }
        buttonNames.getOrNull(1)?.let { name -> builder.setNegativeButton(name) { _, _ -> presenter.onButtonClicked(name) } }
        buttonNames.getOrNull(2)?.let { name -> builder.setNeutralButton(name) { _, _ -> presenter.onButtonClicked(name) } }
        alertDialog = builder.show()
    }
}
