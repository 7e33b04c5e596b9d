/*
 * Scans QR codes with the camera, looks for a tour in the current app language whose tour_qrcode
 * property equals the scanned text, and starts that tour. The reader view is built in
 * onCreateView, or after the permission result if the camera was not yet allowed. onResume starts
 * the camera or asks once for permission, and onPause stops it. When the arguments carry a
 * tour_qrcode, only that code opens the tour; otherwise any matching tour opens. Failed scans show
 * a dialog, limited by a flag to one per resume.
 */
package com.aldenor.orpheodroidui.tours.qrcode

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.zxing.client.android.camera.CameraManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.OrpheoApplication
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.presenters.TourPresenter

import org.slf4j.LoggerFactory

class TourQRCodeFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {

    private val LOG = LoggerFactory.getLogger(this.javaClass)
    /**
     * Id of the tour matched by the latest scan; it is reset to null at the start of each read.
     */
    private var tourId: String? = null
    private lateinit var qrcodeLayout: ViewGroup
    private var qrCodeReaderView: QRCodeReaderView? = null
    /**
     * True once a dialog has been shown; refresh clears it, so repeated reads of a bad code give
     * one dialog per resume.
     */
    private var showInvalidQrCodeDialog = false
    /**
     * The camera permission is requested once, so a refusal does not bring the request back on resume.
     */
    private var cameraPermissionRequested = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must be set before initQrCodeReaderView, which inflates the reader into it.
        qrcodeLayout = inflater.inflate(R.layout.qrcode_layout, container, false) as ViewGroup
        initQrCodeReaderView()
        return qrcodeLayout
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LOG.debug("onRequestPermissionsResult()")

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, is treated as a refusal.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {

                // Without permission the reader view could not be built in onCreateView, so it is
                // built here and started.
                initQrCodeReaderView()
                qrCodeReaderView?.startCamera()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        refresh()
    }


    override fun onPause() {
        super.onPause()
        clear()
    }


    override fun onQRCodeRead(contents: String?, points: Array<PointF>) {
        tourId = null

        if (contents == null || contents.isBlank()) {
            val message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message")

            showInvalidQrCodeDialog(message)
            return
        }

        // Look for a tour in the current language whose qr code matches the scanned one
        val tourRefs = TourMLManager.getInstance().currentApplication?.tourRefList ?: emptyList<TourRef>()
        for (tourRef in tourRefs) {
            val qr = TourMLManager.getInstance().getProperty(tourRef, "tour_qrcode", null)
            if (qr != contents) continue

            val language = (activity!!.applicationContext as OrpheoApplication).language
            // A code shared by tours in several languages only matches the tour in the app's
            // current language.
            if (tourRef.lang != language.lang) continue

            // If code corresponding to current tour, save it and break loop
            tourId = tourRef.id

            // The scanned code is stored under the tour id, and the break keeps the first matching
            // tour.
            activity!!.getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Activity.MODE_PRIVATE)
                    .edit()
                    .putString(tourId, qr)
                    .apply()
            break
        }

        if (tourId == null) {
            val message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_message")

            showInvalidQrCodeDialog(message)
            return
        }

        val presenter = TourPresenter()

        val args = arguments
        // Check that the qr code scanned matches the expected qr code
        if (args != null && args.containsKey("tour_qrcode")) {

            if (args.getString("tour_qrcode") == contents) {
                // The camera is stopped before the tour activity starts and this one finishes.
                clear()
                presenter.startTourActivity(context, tourId, true, false)
                activity?.finish()
            }
            else {
                // The corresponding code is not the expected qr code
                val message = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_qrcode_locked_not_corresponding")
                showInvalidQrCodeDialog(message)
            }
        }
        else {
            // No expected qr code: start the tour directly
            clear()
            presenter.startTourActivity(context, tourId, true, false)
            activity?.finish()
        }
    }


    private fun refresh() {
        showInvalidQrCodeDialog = false

        if (hasCameraPermission()) {
            qrCodeReaderView?.let {
                resetPreViewCallback(it)

                it.startCamera()
            }
        } else if (!cameraPermissionRequested) {
            cameraPermissionRequested = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)
        }
    }


    private fun clear() {
        qrCodeReaderView?.stopCamera()
    }


    // Re-attaches the reader view as preview callback of its private camera manager
    private fun resetPreViewCallback(qrCodeReaderView: QRCodeReaderView) {
        // Any lookup or access failure is only printed, and refresh then starts the camera anyway.
        try {
            // The name must match the field declared inside QRCodeReaderView; if it is absent, the
            // lookup ends in NoSuchFieldException.
            val mCameraManagerField = QRCodeReaderView::class.java.getDeclaredField("mCameraManager")
            mCameraManagerField.isAccessible = true
            val cameraManager = mCameraManagerField.get(qrCodeReaderView) as CameraManager
            cameraManager.setPreviewCallback(qrCodeReaderView)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

    }


    private fun hasCameraPermission(): Boolean {
        // A detached fragment has no context; the null result is not PERMISSION_GRANTED, so it
        // counts as no permission.
        return context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) } == PackageManager.PERMISSION_GRANTED
    }


    private fun initQrCodeReaderView() {
        LOG.debug("initQrCodeReaderView()")

        if (!hasCameraPermission()) return

        var createView = false
        // Only the first build runs the hint animation.
        if (qrCodeReaderView == null) {
            createView = true
        }

        // With attachToRoot true the call returns qrcodeLayout itself, so the lookups below search
        // the whole layout.
        val v = layoutInflater.inflate(R.layout.qrcode_view, qrcodeLayout, true)
        qrCodeReaderView = v.findViewById(R.id.qrcode_qrdecoderview)
        val img = v.findViewById<ImageView>(R.id.qrcode_qrcode_animation)

        // Scales from 3x down to nothing around the image's centre; repeatCount 7 gives 8 runs of
        // 333 ms, about 2.7 s, reversing each time.
        val animation = ScaleAnimation(3.0f, 0f, 3.0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 333L
        animation.repeatCount = 7
        animation.repeatMode = Animation.REVERSE

        if (createView) {
            img.startAnimation(animation)
        }

        qrCodeReaderView?.setOnQRCodeReadListener(this)
        qrCodeReaderView?.setQRDecodingEnabled(true)
        // Autofocus is triggered every 2000 ms.
        qrCodeReaderView?.setAutofocusInterval(2000L)
        qrCodeReaderView?.setBackCamera()
    }


    private fun showInvalidQrCodeDialog(message: String) {
        // The OK button only dismisses the dialog and leaves the flag set, so no further dialog
        // appears until the next resume.
        if (!showInvalidQrCodeDialog && context != null) {
            showInvalidQrCodeDialog = true

            val title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "stop_qrcode_invalid_title")
            AlertDialog.Builder(context!!)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ui_ok), null)
                    .show()
        }
    }


    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to recognise the camera request.
         */
        private const val MY_PERMISSIONS_REQUEST_CAMERA = 1245
    }
}
