/*
 * Drives TourQRCodeActivity through its camera permission request and through decoded codes fed
 * straight to its fragment. A decoded code can start the matching tour, be refused when another
 * tour's code is expected, or raise an error dialog only once until the screen resumes. setUp
 * loads the tours and declares a camera. scanner() grants the permission before setup unless told
 * otherwise, so most tests start with the reader in place.
 */
package com.aldenor.orpheodroidui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeFragment

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TourQRCodeTest {

    @Before
    fun setUp() {
        loadTours()
        // The device reports a camera, so the reader can be offered.
        shadowOf(app().packageManager).setSystemFeature("android.hardware.camera", true)
    }

    /**
     * expectedCode goes under the "tour_qrcode" extra, restricting which code may start a tour.
     */
    private fun scanner(expectedCode: String? = null, granted: Boolean = true): ActivityController<TourQRCodeActivity> {
        if (granted) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app(), TourQRCodeActivity::class.java)
        expectedCode?.let { intent.putExtra("tour_qrcode", it) }
        return Robolectric.buildActivity(TourQRCodeActivity::class.java, intent).setup()
    }

    // The camera's part: hands the decoded text to the scanner
    private fun TourQRCodeActivity.scan(text: String) =
            (supportFragmentManager.fragments[0] as TourQRCodeFragment).onQRCodeRead(text, emptyArray())

    /**
     * Reads a text view of the latest AlertDialog by id; the dialog must exist.
     */
    private fun dialogText(id: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun asksForTheCameraThenShowsTheReader() {
        val denied = scanner(granted = false)
        val refusal = shadowOf(denied.get()).lastRequestedPermission
        // Permission is denied; a later pause and resume must not ask again, so the last request
        // stays the same object.
        denied.get().onRequestPermissionsResult(refusal.requestCode, refusal.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        denied.pause().resume()
        assertSame(refusal, shadowOf(denied.get()).lastRequestedPermission)

        val activity = scanner(granted = false).get()
        // Without permission the decoder view is absent and the camera permission is requested.
        assertNull(activity.findViewById(R.id.qrcode_qrdecoderview))
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        // Once granted, the reader view appears and its animation runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(activity.findViewById(R.id.qrcode_qrdecoderview))
        assertNotNull(activity.findViewById<ImageView>(R.id.qrcode_qrcode_animation).animation)
    }

    @Test
    fun aToursCodeStartsTheTour() {
        val activity = scanner().get()
        activity.scan("MUSEUM-EN")
        // The scanned code is remembered under the tour's id.
        val prefs = app().getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, 0)
        assertEquals("MUSEUM-EN", prefs.getString("museum", null))
        assertEquals("museum", TourMLManager.getInstance().currentTour?.id)
        val stop = shadowOf(activity).nextStartedActivity
        // The tour opens at its first stop as an intro, with pause-audio off, and the scanner
        // finishes.
        assertEquals("facade", stop.getStringExtra("ARG_STOP_ID"))
        assertTrue(stop.getBooleanExtra(StopActivity.EXTRA_STOP_IS_INTRO, false))
        assertFalse(stop.getBooleanExtra(StopActivity.EXTRA_STOP_PAUSE_AUDIO, true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlyTheExpectedCodeStartsTheTour() {
        val activity = scanner(expectedCode = "GARDEN-EN").get()
        // A code other than the expected one shows a dialog and starts nothing.
        activity.scan("MUSEUM-EN")
        assertEquals("This QR code belongs to another tour.", dialogText(android.R.id.message))
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.scan("GARDEN-EN")
        // The expected code starts the garden tour at its pond stop.
        assertEquals("pond", shadowOf(activity).nextStartedActivity.getStringExtra("ARG_STOP_ID"))
    }

    @Test
    fun anInvalidCodeShowsOneErrorUntilTheScreenResumes() {
        val controller = scanner()
        // A blank code opens no tour.
        controller.get().scan(" ")
        val first = ShadowDialog.getLatestDialog()
        assertEquals("Invalid QR code", dialogText(androidx.appcompat.R.id.alertTitle))
        assertEquals("This QR code does not open a tour.", dialogText(android.R.id.message))
        first.dismiss()

        // A French tour's code, in an app that speaks English
        controller.get().scan("MUSEE-FR")
        // While the error has been shown, a second invalid code raises no new dialog, even after
        // the first one was dismissed.
        assertSame(first, ShadowDialog.getLatestDialog())
        controller.pause().resume()
        controller.get().scan("MUSEE-FR")
        // After pause and resume, the same invalid code shows a new dialog.
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
