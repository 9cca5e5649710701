/*
 * Shows a dialog requested by page script and runs the script tied to the button the user taps.
 * init registers this presenter with the view. showDialog records each button's name and script
 * and passes the names to the view. onButtonClicked looks the name up and runs its script through
 * the web view presenter.
 */
package app.webview.dialog

import android.content.Context
import app.offer.model.Alert

internal class AlertDialogPresenter(
    internal val jsAlertDialogView: JsAlertDialogView,
    private val webViewPresenter: InternetConnectionDialog,
    private val adDialogPresenter: ViewControllerEventListener
) : AlertDialogContract {
    /**
     * Keyed by button name in insertion order, so the view gets the names in the alert's order. A
     * repeated name keeps the last script.
     */
    private val buttonActions = mutableMapOf<String, String?>()

    init {
        jsAlertDialogView.presenter = this
    }

    override fun showDialog(context: Context, alert: Alert) {
        val buttons = alert.buttons
        // A rejected alert leaves the map from the previous dialog unchanged.
        if (alert.message == null || buttons.isNullOrEmpty()) {
            // ignoring because alert is malformed
            return
        }

        // Only this alert's buttons are offered.
        buttonActions.clear()
        buttons.forEach { jsButton ->
            val buttonName = jsButton.name
            // Buttons without a name are not shown and cannot be clicked back.
            if (buttonName != null) {
                buttonActions[buttonName] = jsButton.script
            }
        }

        (jsAlertDialogView as JsAlertDialogHolder)
            .show(context, alert.title, alert.message, buttonActions.keys.toList())
    }

    /**
     * An unknown name, or a button whose script is null or empty, runs nothing.
     */
    override fun onButtonClicked(name: String) {
        val buttonAction = buttonActions[name]
        if (!buttonAction.isNullOrEmpty()) {
            webViewPresenter.runScript(buttonAction)
        }
    }
}
