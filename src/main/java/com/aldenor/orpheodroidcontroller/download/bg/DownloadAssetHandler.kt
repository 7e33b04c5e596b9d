package com.aldenor.orpheodroidcontroller.download.bg

import com.aldenor.orpheodroidmodel.tourml.Asset
import com.aldenor.orpheodroidmodel.tourml.AssetRef

/**
 * Answers a download on the main thread.
 */
interface DownloadAssetHandler {

    /**
     * An asset is stored: [uri] is its first source's URI, or null when the download failed.
     */
    fun onAssetDownloaded(uri: String?) {}

    /**
     * One asset of a stop went through its download.
     */
    fun onDownloadedAsset(downloadAsset: DownloadAsset?) {}
}

class DownloadAsset(val assetRef: AssetRef, val asset: Asset)
