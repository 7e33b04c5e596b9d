/*
 * Sets up the app at start: it points persistence at a sources directory under the app's files
 * and, when a saved TourML file exists, loads it into TourMLManager so the screens find a current
 * application.
 */
package com.aldenor.orpheodroidui

import android.app.Application

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.DataPersistence
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence

import java.io.File
import java.util.Locale

class OrpheoApplication : Application() {

    lateinit var dataPersistence: IDataPersistence

    /**
     * The device's language, matched against the language of the tours.
     */
    val language: Language
        get() = Language(Locale.getDefault().language)

    override fun onCreate() {
        super.onCreate()
        dataPersistence = DataPersistence(File(filesDir, "sources"))
        val tourML = File(filesDir, TOURML_FILE)
        // Without this file, currentApplication stays null.
        if (tourML.isFile) {
            TourMLManager.getInstance().load(tourML)
        }
    }

    class Language(val lang: String)

    companion object {
        const val TOURML_FILE = "tourml.xml"
    }
}
