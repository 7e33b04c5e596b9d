package com.aldenor.orpheodroidui.presenters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.tourml.Asset

/**
 * This class is used to handle loading Asset in the model.
 */
object AssetPresenter {

    /**
     * Loads the content of an asset into a bitmap. Implement the [com.aldenor.orpheodroidui.presenters.AssetPresenter.BitmapHandler] to
     * retrieve the created Bitmap upon complete loading.
     * @param dataPersistence IDataPersistence implementation to access resources.
     * @param context The current context.
     * @param asset The asset to load as a Bitmap.
     * @param handler The BitmapHandler to retrieve the loaded bitmap.
     */
    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, asset: Asset, handler: BitmapHandler) {
        // When the download reports a null URI nothing is loaded and the handler is never called,
        // so callers get no failure signal.
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence,
                object : DownloadAssetHandler {
                    override fun onAssetDownloaded(uri: String?) {
                        // Once downloaded, the asset is read back from its URI
                        if (uri != null) {
                            loadBitmap(dataPersistence, context, uri, handler)
                        }
                    }
                })
    }

    /**
     * Loads Bitmap from a URI.
     * @param dataPersistence IDataPersistence implementation to access resources.
     * @param context The current context.
     * @param uri URI to load.
     * @param handler The BitmapHandler retrieve the loaded bitmap.
     */
    fun loadBitmap(dataPersistence: IDataPersistence, context: Context, uri: String, handler: BitmapHandler) {
        // The handler is called only when the source resolves, the stream opens and decoding
        // succeeds; every other path returns silently.
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler {
            override fun onSourceLoaded(source: String?) {
                if (source == null) {
                    return
                }
                // `use` closes the stream even if decoding throws; decodeStream returns null for
                // data it cannot decode, which is then dropped.
                val bitmap = context.contentResolver.openInputStream(Uri.parse(source))?.use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    handler.onBitmapLoaded(bitmap)
                }
            }
        })
    }

    /**
     * Loads the content of an asset into a imageView.
     * @param dataPersistence IDataPersistence implementation to access resources..
     * @param uri URI to load into an ImageView.
     * @param imageView ImageView to load the content into.
     */
    fun loadBitmapInto(dataPersistence: IDataPersistence, uri: String, imageView: ImageView) {
        dataPersistence.getSourceByUri(uri, object : PersistenceHandler {
            override fun onSourceLoaded(source: String?) {
                if (source != null) {
                    // A null source leaves the ImageView showing whatever it already had.
                    imageView.setImageURI(Uri.parse(source))
                }
            }
        })
    }

    /**
     * Loads the content of an asset into a imageView.
     * @param context The current context.
     * @param dataPersistence IDataPersistence implementation to access resources.
     * @param asset The asset to load into the ImageView.
     * @param imageView ImageView to load the content into.
     */
    fun loadBitmapInto(context: Context, dataPersistence: IDataPersistence, asset: Asset, imageView: ImageView) {
        // Same flow as the Bitmap overload: a null URI from the download leaves the ImageView
        // untouched.
        DownloadManager.getInstance().downloadAsset(context, asset, dataPersistence,
                object : DownloadAssetHandler {
                    override fun onAssetDownloaded(uri: String?) {
                        // Once downloaded, the asset is read back from its URI
                        if (uri != null) {
                            loadBitmapInto(dataPersistence, uri, imageView)
                        }
                    }
                })
    }

    /**
     * This interface provides a reference accessing the loading Bitmap.
     */
    interface BitmapHandler {
        /**
         * Called Upon complete loading of a Bitmap.
         * @param bitmap Loaded bitmap.
         */
        fun onBitmapLoaded(bitmap: Bitmap)
    }
}
