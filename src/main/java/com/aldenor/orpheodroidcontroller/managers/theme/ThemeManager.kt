package com.aldenor.orpheodroidcontroller.managers.theme

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager

/**
 * The theme: the properties of the current Application (the TourSet's PropertySet).
 */
object ThemeManager {

    fun getInstance() = this

    fun getProperty(name: String): String? =
            TourMLManager.getInstance().getProperty(TourMLManager.getInstance().currentApplication, name)

    fun isProperty(name: String) = getProperty(name) == "true"
}
