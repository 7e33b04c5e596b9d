/*
 * Checks that the tours file written by loadTours is parsed into TourMLManager's model and theme.
 * It also checks that DownloadManager stores a stop's assets through the app's dataPersistence and
 * refuses a source it cannot read. Each test calls loadTours first, because the manager is a
 * singleton whose currentApplication exists only after the app has loaded that file. Downloads
 * answer through handler callbacks, so the tests poll with waitFor before they read what the
 * handlers captured.
 */
package com.aldenor.orpheodroidui

import android.net.Uri

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentTest {

    /**
     * Taken once per test instance; its currentApplication stays null until loadTours has run,
     * hence the !! after each load.
     */
    private val manager = TourMLManager.getInstance()

    @Test
    fun loadsTheTourMLFileIntoTheModel() {
        loadTours()
        val tourRefs = manager.currentApplication!!.tourRefList
        // Tour refs keep the file's order, each paired with its language.
        assertEquals(listOf("museum" to "en", "musee" to "fr", "garden" to "en"), tourRefs.map { it.id to it.lang })
        assertEquals("MUSEUM-EN", manager.getProperty(tourRefs[0], "tour_qrcode"))
        // Theme values come back as strings; StopJuxtaposeTest expects this one to pause infrared
        // triggering for 60000 ms after a stop is left.
        assertEquals("60000", ThemeManager.getInstance().getProperty("visio_infrared_disabled_during_ms_when_quit_a_stop"))

        val tour = tourRefs[0].tour
        assertEquals(listOf("facade", "hall", "crypt"), tour.stops.map { it.id })
        val facade = manager.getStopById(tour, "facade")!!
        assertEquals("Facade" to "Poi Juxtapose", facade.title to facade.view)
        assertEquals(listOf("before" to "juxtapose_image_before", "after" to "juxtapose_image_after", "audio" to "audio_media"),
                facade.assetRefList.map { it.id to it.usage })
        assertEquals("The facade in <b>1900</b>", manager.getProperty(facade, "audio_description"))
        // The string is parsed to an Int; StopJuxtaposeTest expects the facade's before pane to
        // open at a 0.3 width share, matching this 30 as a fraction of 100.
        assertEquals(30, manager.getIntProperty(facade, "juxtapose_initial_progress"))
        // The third argument is returned when the stop has no such property.
        assertEquals("none", manager.getProperty(facade, "missing", "none"))
        // A relative file: URI, so the path resolves against the test's working directory.
        assertEquals("file:src/test/resources/sample/audio.wav", tour.assets.first { it.id == "audio" }.sourceList[0].uri)
    }

    @Test
    fun downloadsAStopsAssetsIntoStorage() {
        loadTours()
        val tour = manager.currentApplication!!.tourRefList[0].tour
        val downloaded = mutableListOf<String>()
        // The facade has three asset refs, so the wait below expects one onDownloadedAsset per
        // asset before it looks up the stored copy.
        DownloadManager.getInstance().downloadStopAssets(app(), tour, tour.stops[0], app().dataPersistence, object : DownloadAssetHandler {
            override fun onDownloadedAsset(downloadAsset: DownloadAsset?) {
                downloaded += downloadAsset!!.asset.id
            }
        })
        waitFor { downloaded.size == 3 }

        var stored: String? = null
        // The lookup goes by the source's original URI and hands back the stored copy's URI. It is
        // read without waiting, so it must answer before getSourceByUri returns.
        app().dataPersistence.getSourceByUri("file:src/test/resources/sample/audio.wav", object : PersistenceHandler {
            override fun onSourceLoaded(source: String?) {
                stored = source
            }
        })
        assertArrayEquals(File("src/test/resources/sample/audio.wav").readBytes(), File(Uri.parse(stored).path!!).readBytes())
    }

    @Test
    fun aSourceThatCannotBeReadIsNotStored() {
        loadTours()
        val tour = manager.currentApplication!!.tourRefList[0].tour
        // A sentinel, so the wait can tell a null answer from no answer yet.
        var answer: String? = "none yet"
        DownloadManager.getInstance().downloadAsset(app(), tour.assets.first { it.id == "lost" }, app().dataPersistence, object : DownloadAssetHandler {
            override fun onAssetDownloaded(uri: String?) {
                answer = uri
            }
        })
        waitFor { answer != "none yet" }
        // A null URI is how this failed download reports itself.
        assertNull(answer)

        var failure: Throwable? = null
        app().dataPersistence.getSourceByUri("file:src/test/resources/sample/missing.wav", object : PersistenceHandler {
            // The missing source was never stored, so the lookup fails with that URI as the error
            // message.
            override fun onFailure(error: Throwable) {
                failure = error
            }
        })
        assertEquals("file:src/test/resources/sample/missing.wav", failure!!.message)
    }
}
