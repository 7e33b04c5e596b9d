package com.aldenor.orpheodroidui.stop

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidui.OrpheoApplication

/**
 * The content of a stop, shown by StopActivity. Its arguments name the stop (ARG_STOP_ID).
 */
abstract class StopFragment : Fragment() {

    var mStop: Stop? = null
    var mTour: Tour? = null
    var dataPersistence: IDataPersistence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTour = TourMLManager.getInstance().currentTour
        mStop = TourMLManager.getInstance().getStopById(mTour, arguments?.getString(ARG_STOP_ID) ?: "")
        dataPersistence = (requireContext().applicationContext as OrpheoApplication).dataPersistence
    }

    open fun preferredScreenOrientation() = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

    /**
     * Whether this stop was opened from the one before it (see [openNextStop]).
     */
    fun isChainedStop() = arguments?.getBoolean(EXTRA_STOP_IS_CHAINED) ?: false

    /**
     * The stop that the chaining_stop property names.
     */
    fun getChainingStop(): Stop? = TourMLManager.getInstance().getProperty(mStop, "chaining_stop")
            ?.let { TourMLManager.getInstance().getStopById(mTour, it) }

    /**
     * Opens the chaining stop as a chained stop, and closes this one.
     */
    fun openNextStop() {
        val next = getChainingStop() ?: return
        startActivity(StopFactory.stopActivityIntent(requireContext(), next, null).putExtra(EXTRA_STOP_IS_CHAINED, true))
        activity?.finish()
    }

    open fun onKeyDown(keyCode: Int, event: KeyEvent?) = false

    open fun resume() {}

    open fun pause() {}

    open fun refresh() {}

    open fun onPauseStop() {}

    open fun clear() {}

    companion object {
        const val ARG_STOP_ID = "ARG_STOP_ID"
        const val EXTRA_STOP_IS_CHAINED = "EXTRA_STOP_IS_CHAINED"
    }
}
