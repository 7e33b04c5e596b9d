package com.aldenor.orpheodroidcontroller.persistence

import com.aldenor.orpheodroidmodel.SourceDB

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URLEncoder

/**
 * Keeps a copy of each source as a file in [directory], named after its URI.
 */
class DataPersistence(private val directory: File) : IDataPersistence {

    override fun getSourceByUri(uri: String, handler: PersistenceHandler) {
        val file = fileOf(uri)
        if (file.isFile) {
            handler.onSuccessLoadSource(SourceDB(uri, file.path))
        } else {
            handler.onFailure(FileNotFoundException(uri))
        }
    }

    override fun hasSource(uri: String) = fileOf(uri).isFile

    override fun saveSource(uri: String, input: InputStream) {
        // Written aside first, so that a copy cut short is never taken as stored
        val part = File(directory, fileOf(uri).name + ".part")
        directory.mkdirs()
        part.outputStream().use { input.copyTo(it) }
        part.renameTo(fileOf(uri))
    }

    private fun fileOf(uri: String) = File(directory, URLEncoder.encode(uri, "UTF-8"))
}
