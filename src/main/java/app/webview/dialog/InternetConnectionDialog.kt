/*
 * The MRAID view controller supplies its DialogPresenter to the base class in this role.
 */
package app.webview.dialog

/**
 * Runs a script in the ad's web view.
 */
interface InternetConnectionDialog {
    fun runScript(script: String)
}
