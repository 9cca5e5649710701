// Runs ExampleActivity under Robolectric against the stand-in ad server (stubs/server/ads.json) and plays the
// device's part: the main looper and its clock, starting the activities the SDK asks for, the video player.
package com.draratix.android.example

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdServer(File("stubs/server/ads.json")).start().use { server ->
            DraraTixProperties.baseUrl = server.baseUrl
            val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            Device.runUntil { host.closed == 6 }
            server.requests.forEach { println("server: $it") }
        }
    }
}

/** The device: runs the main looper in step with the wall clock, opens started activities, plays videos. */
object Device {
    private val activities = mutableListOf<Activity>()
    private val played = mutableSetOf<VideoView>()

    fun runUntil(timeoutMillis: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                println("device: starting ${intent.component?.shortClassName}")
                activities += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                    .setup().get()
            }
            activities.removeAll { it.isFinishing || it.isDestroyed }
            activities.forEach { play(it.window.decorView) }
            Thread.sleep(10)
        }
    }

    // A video with a source: prepared (10 s long, as its VAST says), then playing 10 ms a step, completed at its end.
    private fun play(view: View) {
        if (view is ViewGroup) (0 until view.childCount).forEach { play(view.getChildAt(it)) }
        val video = (view as? VideoView)?.let { shadowOf(it) } ?: return
        if (view in played || video.videoPath == null && video.videoURIString == null) return
        video.onPreparedListener?.let {
            println("device: video prepared")
            video.setDuration(10_000)
            it.onPrepared(MediaPlayer())
        }
        if (video.currentVideoState != ShadowVideoView.START) return
        if (view.currentPosition < view.duration) return view.seekTo(view.currentPosition + 10)
        println("device: video completed")
        played += view
        video.onCompletionListener?.onCompletion(MediaPlayer())
    }
}
