/*
 * The value string, not the enum name, is what goes to the page.
 */
package webview

/**
 * MRAID view states, with the names the page expects.
 */
enum class PlayerState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden")
}
