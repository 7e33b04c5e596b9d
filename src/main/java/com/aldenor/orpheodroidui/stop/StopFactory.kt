package com.aldenor.orpheodroidui.stop

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidui.stop.juxtapose.StopJuxtaposeFragment

object StopFactory {

    /**
     * The fragment for [type], else for the stop's view: "Poi Juxtapose", or a page for "Poi HTML" and
     * any other view.
     */
    fun stopFragment(context: Context, stop: Stop, type: String?): StopFragment {
        val fragment = when (type ?: stop.view) {
            "Poi Juxtapose" -> StopJuxtaposeFragment()
            else -> StopHtmlFragment()
        }
        fragment.arguments = Bundle().apply { putString(StopFragment.ARG_STOP_ID, stop.id) }
        return fragment
    }

    fun stopActivityIntent(context: Context, stop: Stop, type: String?): Intent =
            Intent(context, StopActivity::class.java)
                    .putExtra(StopFragment.ARG_STOP_ID, stop.id)
                    .putExtra(StopActivity.EXTRA_STOP_TYPE, type)
}
