package com.aldenor.orpheodroidcontroller.persistence

import android.net.Uri

import com.aldenor.orpheodroidmodel.SourceDB

import java.io.File

/**
 * Answers a source lookup. By default a stored copy is handed on to [onSourceLoaded] as a file URI,
 * and a failure as null.
 */
interface PersistenceHandler {

    fun onSuccessLoadSource(source: SourceDB) = onSourceLoaded(Uri.fromFile(File(source.filePath)).toString())

    fun onFailure(error: Throwable) = onSourceLoaded(null)

    fun onSourceLoaded(source: String?) {}
}
