/*
 * Drives the app through one run under Robolectric. It copies a TourML file into the app's files,
 * reruns onCreate to load it, grants the camera and starts the scanner. It then feeds the scanner
 * a QR text and walks from stop to stop by tapping the chaining button. Each screen's visible
 * text, images and pages are printed along the way.
 */
package com.aldenor.orpheodroidui

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeFragment

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

/**
 * Starts the app with Robolectric as the Android host (see README):
 * mvn -B -ntp test -Dtest=AppStart -Dtourml=FILE -Dqrcode=TEXT
 * It does the host's part (the TourML file, a camera, the scanned text), then prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val tourML = File(System.getProperty("tourml") ?: "src/test/resources/sample/tourml.xml")
        // Overwrites any earlier copy, and must land before onCreate, which loads only an existing
        // file.
        tourML.copyTo(File(app().filesDir, OrpheoApplication.TOURML_FILE), true)
        // Called again by hand because Robolectric created the application before the file was
        // there.
        app().onCreate()
        setUpHost()
        shadowOf(app().packageManager).setSystemFeature("android.hardware.camera", true)
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)

        // setup() takes the activity through create, start and resume.
        val scanner = Robolectric.buildActivity(TourQRCodeActivity::class.java).setup().get()
        print(scanner)
        val qrcode = System.getProperty("qrcode") ?: "OLD-TOWN"
        println("The camera reads: $qrcode")
        (scanner.supportFragmentManager.fragments[0] as TourQRCodeFragment).onQRCodeRead(qrcode, emptyArray())
        waitFor { true }
        print(scanner)
        // Only a dialog that is still showing is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Dialog")
            print(it.window!!.decorView)
        }

        // nextStartedActivity takes the intent off the shadow's queue; it is null when the scan
        // opened nothing.
        var next = shadowOf(scanner).nextStartedActivity
        while (next != null) {
            val stop = stopActivity(next).get()
            // Lets the sources copy and the audio get ready
            Thread.sleep(500)
            // Runs the main-thread tasks that fall due within a second, such as callbacks posted
            // from background work, before the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            print(stop)
            // Follows the stop that this one chains to, as a visitor tapping the button would
            stop.findViewById<View>(R.id.stop_chaining_next)?.takeIf { it.isShown }?.performClick() ?: break
            next = shadowOf(stop).nextStartedActivity
        }
    }

    private fun print(activity: Activity) {
        // Marks screens that already called finish, as a stop does after it opens the chained one.
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (closed)" else ""}")
        if (activity is StopActivity) {
            val manager = TourMLManager.getInstance()
            // The extra key is the same string as StopFragment.ARG_STOP_ID.
            println("Stop: ${manager.getStopById(manager.currentTour, activity.intent.getStringExtra("ARG_STOP_ID")!!)?.title}")
        }
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // Hidden views and all their children are skipped.
        if (!view.isShown) return
        // Branch order matters: Button is a TextView and prints as text, and WebView is a
        // ViewGroup, so its branch must come before the ViewGroup one or its children would be
        // walked instead.
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
            is ImageView -> view.drawable?.let { println("Image: " + if (it.intrinsicWidth > 0) "${it.intrinsicWidth}x${it.intrinsicHeight}" else "shape") }
            is WebView -> println("Page: ${shadowOf(view).lastLoadDataWithBaseURL?.data}")
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
