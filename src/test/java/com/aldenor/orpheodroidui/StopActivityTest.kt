/*
 * Drives StopActivity through Robolectric controllers and checks several behaviours. It checks
 * which stop fragment it shows, its action bar buttons and chaining button, navigation from the
 * drawer, and broadcasts addressed to a stop by id. It also checks that the current stop in
 * TourMLManager is set while the screen runs and cleared on pause. Stop intents come from
 * startTour, so they carry the extras the app itself puts on them. Before each test, setUp loads
 * the tours and installs the host: media player timings and a bound TriggeringService.
 */
package com.aldenor.orpheodroidui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.drawerlayout.widget.DrawerLayout

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.StopFragment
import com.aldenor.orpheodroidui.stop.StopHtmlFragment
import com.aldenor.orpheodroidui.stop.player.StopPlayerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopActivityTest {

    /**
     * Tours are loaded before the host is set up; each test then starts its stop screens itself.
     */
    @Before
    fun setUp() {
        loadTours()
        setUpHost()
    }

    /**
     * The stop fragment sits in stop_content; the result is nullable because an intent without a
     * stop id leaves that container empty.
     */
    private fun StopActivity.fragment() = supportFragmentManager.findFragmentById(R.id.stop_content) as StopFragment?

    private fun StopActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTheStopOfTheCurrentTour() {
        // The garden tour starts at its pond stop; the extra asks the screen for AppCompat's
        // theme, which provides the action bar checked below.
        val themed = startTour("garden").putExtra(StopActivity.EXTRA_ACTIVITY_THEME, androidx.appcompat.R.style.Theme_AppCompat)
        val controller = stopActivity(themed)
        val activity = controller.get()
        assertNotNull(activity.supportActionBar)
        val fragment = activity.fragment() as StopHtmlFragment
        assertEquals("pond", fragment.mStop?.id)
        // The activity passes the pause-audio extra on to the fragment's arguments.
        assertTrue(fragment.requireArguments().containsKey(StopActivity.EXTRA_STOP_PAUSE_AUDIO))
        // Orientation follows the stop: garden's pond is locked to portrait, while the museum's
        // facade uses FULL_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("pond", TourMLManager.getInstance().getCurrentStop()?.id)
        // Pausing the screen clears the current stop.
        controller.pause()
        assertNull(TourMLManager.getInstance().getCurrentStop())
    }

    @Test
    fun withoutAStopIdShowsNothing() {
        // A bare intent without a stop id adds no fragment, and the full lifecycle still runs.
        val controller = stopActivity(Intent(app(), StopActivity::class.java))
        assertNull(controller.get().fragment())
        controller.pause().stop().destroy()
    }

    @Test
    fun chainingButtonOpensTheNextStopAsAChainedStop() {
        val facade = stopActivity(startTour("museum")).get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, facade.requestedOrientation)
        val next = facade.findViewById<Button>(R.id.stop_chaining_next)
        // The button shows the next stop's title and the colour given for it.
        assertEquals("Hall", next.text)
        assertEquals(Color.GREEN, (next.background as ColorDrawable).color)
        next.performClick()
        // Clicking it finishes this screen and starts the next one.
        assertTrue(facade.isFinishing)

        // The next stop's intent, taken from the shadow, is started as a screen of its own.
        val hall = stopActivity(shadowOf(facade).nextStartedActivity).get()
        assertTrue(hall.fragment()!!.isChainedStop())
        // A chained stop shows close instead of back.
        assertTrue(hall.visible(R.id.action_bar_close))
        assertFalse(hall.visible(R.id.action_bar_back))
        val back = hall.findViewById<Button>(R.id.stop_chaining_next)
        // The chained stop's button leads out again, with its own label and colour.
        assertEquals("Back outside", back.text)
        assertEquals(Color.RED, (back.background as ColorDrawable).color)
    }

    @Test
    fun aRecreatedStopKeepsItsFragmentAndChainingButton() {
        // After recreation the restored screen still has the chaining button, and it still targets
        // hall.
        val controller = stopActivity(startTour("museum")).recreate()
        val next = controller.get().findViewById<Button>(R.id.stop_chaining_next)
        assertEquals("Hall", next.text)
        next.performClick()
        assertEquals("hall", shadowOf(controller.get()).nextStartedActivity.getStringExtra(StopFragment.ARG_STOP_ID))
    }

    @Test
    fun actionBarGoesBackClosesAndOpensStopsFromTheDrawer() {
        val plain = stopActivity(startTour("museum")).get()
        assertTrue(plain.visible(R.id.action_bar_back))
        assertFalse(plain.visible(R.id.action_bar_close))
        assertTrue(plain.visible(R.id.action_bar_score))
        // The drawer slides open (frames, which Robolectric does not draw, would finish it)
        var drawerState = DrawerLayout.STATE_IDLE
        // Records the last drawer state, because only the start of the slide can be observed here.
        plain.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                drawerState = newState
            }
        })
        plain.findViewById<View>(R.id.action_bar_menu).performClick()
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState)
        val drawer = plain.findViewById<ListView>(R.id.navigation_view)
        // The drawer lists the museum's stop titles in tour order.
        assertEquals(listOf("Facade", "Hall", "Crypt"), (0 until drawer.adapter.count).map { drawer.adapter.getItem(it) })
        // Position 2 is the crypt, which opens as a new stop screen.
        shadowOf(drawer).performItemClick(2)
        assertEquals("crypt", shadowOf(plain).nextStartedActivity.getStringExtra(StopFragment.ARG_STOP_ID))
        // The facade stays on screen with its player fragment; its audio starts once the media is
        // ready.
        val player = plain.fragment() as StopPlayerFragment
        waitFor { player.isPlaying() }
        // Back finishes the screen and stops its audio.
        plain.findViewById<View>(R.id.action_bar_back).performClick()
        assertTrue(plain.isFinishing)
        assertFalse(player.isPlaying())

        // An intro stop hides back and score and leaves close to finish it.
        val intro = stopActivity(startTour("garden", isIntro = true)).get()
        assertFalse(intro.visible(R.id.action_bar_back))
        assertFalse(intro.visible(R.id.action_bar_score))
        intro.findViewById<View>(R.id.action_bar_close).performClick()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun broadcastsReachTheStopTheyName() {
        val facade = stopActivity(startTour("museum")).get()
        val player = facade.fragment() as StopPlayerFragment
        // Waits past the media's half-second preparation until the facade plays.
        waitFor { player.isPlaying() }
        // Opening another stop pauses this one
        stopActivity(startTour("garden"))
        // Broadcasts are delivered on the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.isPlaying())

        // One base intent; each send copies it and adds the stop id to address.
        val finish = Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH, true)
        // A broadcast naming another stop leaves the facade running.
        app().sendBroadcast(Intent(finish).putExtra(StopActivity.BROADCAST_EXTRA_STOP_ID, "hall"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(facade.isFinishing)
        // "FACADE" still reaches the facade stop, so the stop id matches regardless of case.
        app().sendBroadcast(Intent(finish).putExtra(StopActivity.BROADCAST_EXTRA_STOP_ID, "FACADE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(facade.isFinishing)
    }

    @Test
    fun losingFocusClosesNoSystemDialogsOffAVisioguide() {
        val activity = stopActivity(startTour("garden")).get()
        activity.onWindowFocusChanged(false)
        // Losing window focus on this stop sends no ACTION_CLOSE_SYSTEM_DIALOGS broadcast.
        assertTrue(shadowOf(app()).broadcastIntents.none { it.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS })
    }
}
