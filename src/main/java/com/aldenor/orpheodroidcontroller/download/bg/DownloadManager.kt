package com.aldenor.orpheodroidcontroller.download.bg

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.Stop
import com.aldenor.orpheodroidmodel.tourml.Tour

import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors

/**
 * Copies the sources of assets from their URIs (file: or http:) into the persistence, on a
 * background thread, and answers on the main thread.
 */
object DownloadManager {

    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getInstance() = this

    fun downloadAsset(context: Context, asset: Asset, persistence: IDataPersistence?, handler: DownloadAssetHandler) {
        executor.execute {
            val stored = persistence != null && asset.sourceList.all { source ->
                try {
                    if (!persistence.hasSource(source.uri)) {
                        URL(source.uri).openStream().use { persistence.saveSource(source.uri, it) }
                    }
                    true
                } catch (e: IOException) {
                    false
                }
            }
            mainHandler.post { handler.onAssetDownloaded(if (stored) asset.sourceList.firstOrNull()?.uri else null) }
        }
    }

    /**
     * Downloads each asset that the stop refers to, and hands each on once it went through.
     */
    fun downloadStopAssets(context: Context, tour: Tour?, stop: Stop?, persistence: IDataPersistence?, handler: DownloadAssetHandler) {
        stop?.assetRefList?.forEach { assetRef ->
            val asset = tour?.assets?.firstOrNull { it.id == assetRef.id } ?: return@forEach
            downloadAsset(context, asset, persistence, object : DownloadAssetHandler {
                override fun onAssetDownloaded(uri: String?) = handler.onDownloadedAsset(DownloadAsset(assetRef, asset))
            })
        }
    }
}
