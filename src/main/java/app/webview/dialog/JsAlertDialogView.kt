/*
 * Fixes MvpView's presenter type to AlertDialogContract.
 */
package app.webview.dialog

import app.mvp.MvpView

internal interface JsAlertDialogView : MvpView<AlertDialogContract>
