/*
 * Checks that a downloaded page file is usable, and any exception during the check yields false.
 */
package com.evtalio.reader

import java.io.File
import java.security.MessageDigest

object DownloadHealthPolicy {
    fun validPage(
        file: File,
        directory: File,
        expectedHash: String?,
        validate: (ByteArray) -> Boolean,
    ): Boolean = runCatching {
        // Comparing canonical paths rejects files outside the directory or in its subfolders, even
        // when reached through symlinks or "..".
        if (!file.isFile || file.canonicalFile.parentFile != directory.canonicalFile) return@runCatching false
        val size = file.length()
        if (size !in 1..20_971_520L) return@runCatching false
        val bytes = file.readBytes()
        // A null or blank hash skips this check; otherwise it must equal the lowercase hex SHA-256
        // of the bytes.
        if (expectedHash?.isNotBlank() == true) {
            val actual = MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
            if (actual != expectedHash) return@runCatching false
        }
        validate(bytes)
    }.getOrDefault(false)
}
