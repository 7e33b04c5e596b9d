/*
 * Starts a tour: it finds the TourRef that matches both the id and the device language, makes its
 * tour current, and opens the tour's first stop, passing the intro and pause flags as extras.
 */
package com.aldenor.orpheodroidui.presenters

import android.content.Context

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.OrpheoApplication
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.StopFactory

class TourPresenter {

    /**
     * Makes the tour (in the app's language) the current one and opens its first stop.
     */
    fun startTourActivity(context: Context?, tourId: String?, isIntro: Boolean, pauseAudio: Boolean) {
        context ?: return
        val lang = (context.applicationContext as OrpheoApplication).language.lang
        // Both id and language must match: with tourId "A" and device language "fr", a tour A
        // whose lang is "en" is skipped and nothing opens.
        val tour = TourMLManager.getInstance().currentApplication?.tourRefList
                ?.firstOrNull { it.id == tourId && it.lang == lang }?.tour ?: return
        // Set before the stops are checked, so a tour with no stops still becomes current.
        TourMLManager.getInstance().currentTour = tour
        val stop = tour.stops.firstOrNull() ?: return
        context.startActivity(StopFactory.stopActivityIntent(context, stop, null)
                .putExtra(StopActivity.EXTRA_STOP_IS_INTRO, isIntro)
                .putExtra(StopActivity.EXTRA_STOP_PAUSE_AUDIO, pauseAudio))
    }
}
