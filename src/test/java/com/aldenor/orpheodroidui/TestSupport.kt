package com.aldenor.orpheodroidui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import com.aldenor.orpheodroidui.presenters.TourPresenter
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.triggering.service.TriggeringService

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

import java.io.File
import java.time.Duration

fun app() = RuntimeEnvironment.getApplication() as OrpheoApplication

/**
 * Writes the test tours (edited by [edit]) as the app's TourML file and loads it as the app does.
 */
fun loadTours(edit: (String) -> String = { it }) {
    val file = File(app().filesDir, OrpheoApplication.TOURML_FILE)
    file.writeText(edit(File("src/test/resources/tours.xml").readText()))
    app().onCreate()
}

/**
 * Runs the main looper (and its clock) until [condition] holds, while background work goes on.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition never held")
}

/**
 * Starts [tourId] as the app does and returns the intent of the stop screen that it opens.
 */
fun startTour(tourId: String, isIntro: Boolean = false): Intent {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    TourPresenter().startTourActivity(activity, tourId, isIntro, true)
    return shadowOf(activity).nextStartedActivity
}

/**
 * The host's part for a stop screen: the device plays any audio file (ten seconds long, ready after half a second), and the
 * real TriggeringService answers bindService. Returns that service's binder.
 */
fun setUpHost(): TriggeringService.TriggeringBinder {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 500) }
    val binder = Robolectric.setupService(TriggeringService::class.java).onBind(null) as TriggeringService.TriggeringBinder
    shadowOf(app()).setComponentNameAndServiceForBindService(ComponentName(app(), TriggeringService::class.java), binder)
    return binder
}

fun stopActivity(intent: Intent): ActivityController<StopActivity> =
        Robolectric.buildActivity(StopActivity::class.java, intent).setup()
