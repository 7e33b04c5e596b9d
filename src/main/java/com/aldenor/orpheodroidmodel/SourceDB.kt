package com.aldenor.orpheodroidmodel

/**
 * The stored copy of a source: its URI and the local file that holds it.
 */
class SourceDB(val uri: String, val filePath: String)
