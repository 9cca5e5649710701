/*
 * A single callback that is invoked with each new volume level.
 */
package app.ads.noop

interface VolumeListener {
    /** [levelPct] is the volume as a fraction of the maximum. */
    fun onVolumeChange(levelPct: Float)
}
