package com.aldenor.orpheodroidcontroller.managers.translation

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object TranslationManager {

    fun getInstance() = this

    /**
     * The app's string resource named [key] in the default locale, or [key] itself where there is none.
     */
    fun getTranslationForDefaultLocale(context: Context?, key: String): String {
        val id = context?.resources?.getIdentifier(key, "string", context.packageName) ?: 0
        if (id == 0) return key
        val configuration = Configuration(context!!.resources.configuration)
        configuration.setLocale(Locale.getDefault())
        return context.createConfigurationContext(configuration).getString(id)
    }
}
