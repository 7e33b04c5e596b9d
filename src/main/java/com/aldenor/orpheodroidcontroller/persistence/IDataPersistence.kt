package com.aldenor.orpheodroidcontroller.persistence

import java.io.InputStream

/**
 * Stored copies of sources, by source URI.
 */
interface IDataPersistence {

    /**
     * Calls [PersistenceHandler.onSuccessLoadSource] with the stored copy of [uri], or
     * [PersistenceHandler.onFailure] when there is none.
     */
    fun getSourceByUri(uri: String, handler: PersistenceHandler)

    fun hasSource(uri: String): Boolean

    fun saveSource(uri: String, input: InputStream)
}
