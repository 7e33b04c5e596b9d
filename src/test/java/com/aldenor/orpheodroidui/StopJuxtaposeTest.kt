/*
 * Opens museum stops shown as a juxtaposition and checks several things: the two images and their
 * scaling, the slider's share of the before pane, and the dividers. It also checks the audio
 * controller, and that the playback position is kept across pause, resume and recreation. Further
 * checks cover the description page and the pause of infrared triggering after a stop is left.
 * setUp installs the host and records each MediaPlayer that Robolectric creates, so the playing
 * position can be read. open() reloads the tours, optionally edited, and picks the stop by
 * overriding the stop id on the museum's start intent.
 */
package com.aldenor.orpheodroidui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.juxtapose.JuxtaposeSliderView
import com.aldenor.orpheodroidui.stop.player.MediaController
import com.aldenor.orpheodroidui.stop.player.StopPlayerFragment
import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager
import com.aldenor.orpheodroidui.triggering.service.TriggeringService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopJuxtaposeTest {

    /**
     * The TriggeringService binder from setUpHost, used to read the infrared manager's resume
     * time.
     */
    private lateinit var triggering: TriggeringService.TriggeringBinder
    /**
     * Replaced on each new MediaPlayer, so after recreation it is the new screen's player.
     */
    private var lastPlayer: MediaPlayer? = null

    @Before
    fun setUp() {
        triggering = setUpHost()
        ShadowMediaPlayer.setCreateListener { player, _ -> lastPlayer = player }
    }

    /**
     * Defaults to the facade, the museum's first stop; edit rewrites the tours file before it is
     * loaded.
     */
    private fun open(stopId: String = "facade", edit: (String) -> String = { it }): ActivityController<StopActivity> {
        loadTours(edit)
        // The extra overrides the stop that startTour put on the intent.
        return stopActivity(startTour("museum").putExtra("ARG_STOP_ID", stopId))
    }

    private fun StopActivity.player() = supportFragmentManager.findFragmentById(R.id.stop_content) as StopPlayerFragment

    /**
     * The media controller is the first child of the player container; a stop without audio leaves
     * the container empty.
     */
    private fun StopActivity.controller() = findViewById<ViewGroup>(R.id.stop_juxtapose_container_player).getChildAt(0) as MediaController

    /**
     * The before pane's ConstraintLayout params hold the slider's share as a percent of width or
     * height.
     */
    private fun StopActivity.share() = findViewById<View>(R.id.stop_juxtapose_layout_before).layoutParams as ConstraintLayout.LayoutParams

    private fun StopActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun StopActivity.image(id: Int) = findViewById<ImageView>(id)

    @Test
    fun showsTheDownloadedImagesCropped() {
        val activity = open().get()
        // The images appear only after their assets are downloaded and decoded, hence the wait.
        waitFor { activity.image(R.id.stop_juxtapose_img_before).drawable != null && activity.image(R.id.stop_juxtapose_img_after).drawable != null }
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.image(R.id.stop_juxtapose_img_before).scaleType)
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.image(R.id.stop_juxtapose_img_after).scaleType)
    }

    @Test
    fun sliderSetsTheBeforePanesWidthUpTo90() {
        val activity = open().get()
        // 0.3 matches the facade's juxtapose_initial_progress of 30 as a fraction of 100; a
        // horizontal slider shows the vertical divider.
        assertEquals(0.3f, activity.share().matchConstraintPercentWidth)
        assertTrue(activity.visible(R.id.stop_juxtapose_vertical_divider))
        assertFalse(activity.visible(R.id.stop_juxtapose_horizontal_divider))
        val slider = activity.findViewById<JuxtaposeSliderView>(R.id.stop_juxtapose_slider)
        // A touch at the right edge asks for nearly 100, which is held at 90, giving 0.9.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.width - 1f, 10f, 0))
        assertEquals(0.9f, activity.share().matchConstraintPercentWidth)
    }

    @Test
    fun verticalSliderSetsTheHeightAndFitsImagesWithoutAudio() {
        // The hall's slider is vertical, so its share is a height and the horizontal divider
        // shows.
        val activity = open("hall").get()
        assertEquals(0.5f, activity.share().matchConstraintPercentHeight)
        assertTrue(activity.visible(R.id.stop_juxtapose_horizontal_divider))
        assertFalse(activity.visible(R.id.stop_juxtapose_vertical_divider))
        // With no audio the images are fitted; the facade, which has audio, crops them.
        assertEquals(ImageView.ScaleType.FIT_CENTER, activity.image(R.id.stop_juxtapose_img_before).scaleType)
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.stop_juxtapose_container_player).childCount)
    }

    @Test
    fun playsTheAudioWithItsController() {
        val activity = open().get()
        val controller = activity.controller()
        // Until the media is prepared, half a second in, the progress bar shows and the play
        // button is hidden.
        assertEquals(View.VISIBLE, controller.progressBar.visibility)
        assertEquals(View.INVISIBLE, controller.playButton.visibility)
        waitFor { activity.player().isPlaying() }
        assertEquals(View.GONE, controller.progressBar.visibility)
        assertEquals("Pause", controller.playButton.text)
        // The button toggles playback at once, with no looper idling needed.
        controller.playButton.performClick()
        assertFalse(activity.player().isPlaying())
        assertEquals("Play", controller.playButton.text)
        controller.playButton.performClick()
        assertTrue(activity.player().isPlaying())
    }

    @Test
    fun pausingTheStopReleasesThePlayerAndResumingGoesOnWhereItWas() {
        val stop = open()
        waitFor { stop.get().player().isPlaying() }
        // Two seconds of clock advance the ten-second media to at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A pause broadcast that names no stop still pauses this one.
        app().sendBroadcast(Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(StopActivity.BROADCAST_ACTION_STOP_PAUSE, true))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(stop.get().player().isPlaying())
        // Pausing the screen releases the player; resuming creates a new one, which seeks to the
        // kept position.
        stop.pause().resume()
        waitFor { stop.get().player().isPlaying() }
        assertTrue(lastPlayer!!.currentPosition >= 2000)

        // Saved and restored with the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Recreation saves the position in state: 2000 ms plus another 2000 ms gives at least
        // 4000.
        stop.recreate()
        waitFor { stop.get().player().isPlaying() }
        assertTrue(lastPlayer!!.currentPosition >= 4000)
    }

    @Test
    fun anAudioSourceNotFoundLeavesNothingToPlay() {
        // The crypt's audio source is not found, so loading ends with nothing to play.
        val activity = open("crypt").get()
        waitFor { activity.controller().progressBar.visibility == View.GONE }
        assertEquals(View.INVISIBLE, activity.controller().playButton.visibility)
        assertFalse(activity.player().isPlaying())
    }

    @Test
    fun descriptionOpensAsAPageWhileTheAudioPlays() {
        val activity = open().get()
        waitFor { activity.player().isPlaying() }
        // The controller's third child opens the description page.
        activity.controller().getChildAt(2).performClick()
        val page = stopActivity(shadowOf(activity).nextStartedActivity).get()
        assertEquals("Facade", page.findViewById<TextView>(R.id.stop_html_title).text)
        val html = shadowOf(page.findViewById<WebView>(R.id.stop_html_content)).lastLoadDataWithBaseURL.data
        // The page wraps the description in a body styled at 16px; the assertion message shows the
        // HTML on failure.
        assertTrue(html, html.contains("font-size:16px") && html.contains("<body>The facade in <b>1900</b></body>"))
        shadowOf(Looper.getMainLooper()).idle()
        // The facade's audio keeps playing after the page opens.
        assertTrue(activity.player().isPlaying())
    }

    @Test
    fun leavingTheStopPausesInfraredTriggeringForTheThemesDuration() {
        // Leaving sets resumeTime to now plus the theme's 60000 ms; Robolectric's clock does not
        // move before the read, so the sum matches exactly.
        open().pause().stop().destroy()
        val manager = triggering.getTriggeringManager(TriggeringService.MANAGER_TYPE_INFRARED) as InfraredTriggeringManager
        assertEquals(SystemClock.elapsedRealtime() + 60000, manager.resumeTime)

        // Renaming the theme property leaves no duration, so no pause is set; a fresh setUpHost
        // binds a new service whose manager starts at 0.
        open { it.replace("visio_infrared_disabled_during_ms_when_quit_a_stop", "other") }.pause().stop().destroy()
        assertEquals(0L, (setUpHost().getTriggeringManager(TriggeringService.MANAGER_TYPE_INFRARED) as InfraredTriggeringManager).resumeTime)
    }
}
