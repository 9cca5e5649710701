/*
 * Tracks the music stream volume whenever the observed content changes. It reports to
 * volumeChangeListener only when the level differs from the last one seen, as a fraction of
 * maxVolume. For example, a level of 6 out of 15 gives 0.4.
 */
package app.ads.noop

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

class VolumeObserver(handler: Handler, val audioManager: AudioManager, val volumeChangeListener: VolumeListener, var currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVol != currentVolume) {
            currentVolume = currentVol
            volumeChangeListener.onVolumeChange(currentVolume.toFloat()/maxVolume)
        }
    }
}
