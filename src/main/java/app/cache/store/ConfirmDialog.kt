/*
 * Shows a non-cancelable alert whose message depends on network state, with one OK button that
 * dismisses it and then runs the caller's action. The created dialog is kept in a field so that
 * dismissAll and isShowing act on the last one shown.
 */
package app.cache.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

class ConfirmDialog : DialogPresenter {
    private var dialog: AlertDialog? = null
    override fun show(activity: Activity, onClickAction: () -> Unit) {
        val message = DeviceUtils.getNetworkErrorMessage(activity)
        val neutralOnClickListener = DialogInterface.OnClickListener { dialog, _ ->
            if (this@ConfirmDialog.dialog?.isShowing == true) {
                dialog.dismiss()
            }
            dialog.dismiss()
            onClickAction()
        }
        val detachableListener = DetachableClickListener(neutralOnClickListener)

        val confirmDialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setNegativeButton(activity.getString(android.R.string.ok), detachableListener)
            .setCancelable(false)
            .create()
        confirmDialog.setCanceledOnTouchOutside(false)
        // A finishing activity skips show(), but the dialog is still stored, so isShowing then
        // reports false.
        if (!activity.isFinishing) {
            confirmDialog.show()
        }
        detachableListener.attach(confirmDialog)
        dialog = confirmDialog
    }

    override fun dismissAll() {
        dialog?.dismiss()
    }

    override fun isShowing(): Boolean = dialog?.isShowing ?: false
}
