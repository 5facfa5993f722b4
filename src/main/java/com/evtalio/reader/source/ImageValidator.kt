package com.evtalio.reader.source

/**
 * Checks downloaded image bytes with [SourceEngine.Companion.validateImage].
 */
internal val imageValidator: (ByteArray) -> Boolean = SourceEngine.Companion::validateImage
