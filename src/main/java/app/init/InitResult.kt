/*
 * SessionController completes on Placements, downloads a core on UpdateJavascript (timeout in
 * seconds), and fails on Unavailable or Failed.
 */
package app.init

/**
 * What the JavaScript core answered to initialization.
 */
sealed class InitResult {
    class UpdateJavascript(val url: String, val version: Int, val timeout: Int) : InitResult()

    class Placements(val placementsJsonString: String) : InitResult()

    object Unavailable : InitResult()

    class Failed(val error: String) : InitResult()
}
