/*
 * Hosts the QR code fragment as the whole screen and passes this activity's extras to it as
 * arguments.
 */
package com.aldenor.orpheodroidui.tours.qrcode

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: scans a tour's QR code (TourQRCodeFragment, given this screen's extras).
 */
class TourQRCodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            val fragment = TourQRCodeFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        const val SHARED_PREF_FILE_TOUR_QRCODE = "SHARED_PREF_FILE_TOUR_QRCODE"
    }
}
