package com.aldenor.orpheodroidui.scenarios

import android.content.Context
import android.graphics.Color
import android.widget.Button

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour

object ScenarioManager {

    fun isScenario(tour: Tour?) = TourMLManager.getInstance().getProperty(tour, "scenario") == "true"

    /**
     * In a scenario tour, the button takes the scenario colour of the stop, else of the tour.
     */
    fun styleChainingButton(context: Context, tour: Tour?, stop: Stop?, button: Button) {
        if (!isScenario(tour)) return
        val color = TourMLManager.getInstance().getProperty(stop, "scenario_color")
                ?: TourMLManager.getInstance().getProperty(tour, "scenario_color") ?: return
        button.setBackgroundColor(Color.parseColor(color))
    }
}
