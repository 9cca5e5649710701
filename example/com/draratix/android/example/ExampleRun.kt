// Runs ExampleActivity under Robolectric against the stand-in ad server (stubs/server/ads.json) and plays the
// device's part (the main looper and its clock, starting the activities the SDK asks for, the video player) and
// the user's (closing the "no ads" screen, answering the form, stepping through web traffic pages).
// Run: mvn -B test -Dtest=ExampleRun
package com.draratix.android.example

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.VideoView
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixProperties
import com.draratix.android.stubs.server.AdServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // use closes the server when the block ends, including when runUntil throws; the SDK is
        // pointed at the server's address before any activity is built.
        AdServer(File("stubs/server/ads.json")).start().use { server ->
            DraraTixProperties.baseUrl = server.baseUrl
            // setup drives the activity through create, start and resume, so onCreate starts SDK
            // initialization here.
            val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            // Returns once six ads have closed; otherwise runUntil throws after its default of
            // 120,000 ms, which is two minutes.
            Device.runUntil { host.closed == 6 }
            // Prints every request the server recorded, for checking the SDK's traffic.
            server.requests.forEach { println("server saw: ${it.method} ${it.path}") }
        }
    }
}

/** The device: runs the main looper in step with the wall clock, opens started activities, plays videos; and the user. */
object Device {
    /**
     * Controllers of the activities started so far and not yet finished, kept so they can be torn
     * down later.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Videos already completed, so each view's completion fires only once.
     */
    private val played = mutableSetOf<VideoView>()

    fun runUntil(timeoutMillis: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // Frames at 60 Hz (not back to back), free storage (1M blocks of 4 KB), media files that decode as 10 s videos
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // With 4 KB blocks, 1,000,000 total, free and available blocks come to about 4.1 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        // MediaInfo takes a duration and a preparation delay: here 10,000 ms long, prepared with
        // no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the main looper tasks that fall due in the next 10 ms of its clock; with the 10
            // ms sleep below, that clock roughly keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // nextStartedActivity removes the intent it returns, so each loop starts at most one
            // activity.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { intent ->
                println("device: starting ${intent.component?.shortClassName}")
                // Only explicit intents are handled, because the class comes from the component;
                // the user acts on the screen right after setup.
                activities += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                    .setup().also { user(it.get()) }
            }
            // A finished activity goes away, as the system would take it down.
            activities.removeAll { it.get().isFinishing.also { finishing -> if (finishing) it.pause().stop().destroy() } }
            // Every step walks each live activity's whole view tree, advancing videos and pressing
            // Next or Finish.
            activities.forEach { it.get().window.decorView.children().forEach { view -> play(view); next(view) } }
            Thread.sleep(10)
        }
    }

    // The user: closes the "no ads" screen; answers the form (a date, the first choice, 3) and submits it.
    private fun user(activity: Activity) {
        look()
        if (activity.javaClass.simpleName == "DraraTixNoOffersActivity") activity.findViewById<View>(R.id.draratix_close_button).performClick()
        val form = activity.findViewById<ViewGroup>(R.id.draratix_form_container) ?: return
        // when takes the first match, so the non-focusable EditText case, which opens the date
        // picker, must stay above the plain EditText case, or "3" would be typed into the date
        // field.
        for (field in form.children()) when {
            field is RadioGroup -> (field.getChildAt(0) as RadioButton).isChecked = true
            field is EditText && !field.isFocusable -> {
                field.performClick()
                // Lets the dialog show, so that getLatestDialog finds the date picker.
                look()
                (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 0, 1) }
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                look()
            }
            field is EditText -> field.setText("3")
        }
        activity.findViewById<View>(R.id.draratix_submit_button).performClick()
    }

    // The user steps on through web traffic pages when the Next or Finish button shows.
    private fun next(view: View) {
        if (view.id in listOf(R.id.draratix_next_container, R.id.draratix_finish_container) && view.isShown) view.performClick()
    }

    // What a user takes to see the screen: a few frames.
    private fun look() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun View.children(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).children() } } ?: listOf())

    // A video with a source: prepared (10 s long, as its VAST says), then playing 10 ms a step, completed at its end.
    private fun play(view: View) {
        val video = (view as? VideoView)?.let { shadowOf(it) } ?: return
        // Skips a view that has already completed, or one with no path or URI set yet.
        if (view in played || video.videoPath == null && video.videoURIString == null) return
        video.onPreparedListener?.let {
            println("device: video prepared")
            video.setDuration(10_000)
            it.onPrepared(MediaPlayer())
        }
        if (video.currentVideoState != ShadowVideoView.START) return
        // Moves 10 ms per step, so a 10,000 ms video takes 1,000 steps before it completes.
        if (view.currentPosition < view.duration) return view.seekTo(view.currentPosition + 10)
        println("device: video completed")
        played += view
        video.onCompletionListener?.onCompletion(MediaPlayer())
    }
}
