/*
 * Maps the allowed_orientation key to an orientation. Only an exact lowercase portrait or
 * landscape matches, and anything else gives ANY.
 */
package app.offer.model

internal enum class Orientation(val key: String) {

    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    ANY("");

    companion object Parser {
        fun fromKey(key: String) = when (key) {
            PORTRAIT.key -> PORTRAIT
            LANDSCAPE.key -> LANDSCAPE
            else -> ANY
        }
    }

}
