/*
 * JsAlertDialogHolder's presenter: showDialog opens an Alert, and onButtonClicked receives the
 * name of the tapped button.
 */
package app.webview.dialog

import android.content.Context
import app.mvp.BasePresenter
import app.offer.model.Alert

internal interface AlertDialogContract : BasePresenter {
    fun showDialog(context: Context, alert: Alert)

    fun onButtonClicked(name: String)
}
