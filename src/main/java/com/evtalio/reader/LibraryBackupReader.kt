/*
 * Copies the whole backup from a content URI into memory, then decodes it as UTF-8 text through
 * the backup codec.
 */
package com.evtalio.reader

import android.net.Uri
import java.io.ByteArrayOutputStream

internal class LibraryBackupReader(
    private val controller: MangaAppController,
    private val uri: Uri
) {
    operator fun invoke(): LibraryBackup {
        // use closes the stream even when the size check throws. A null stream fails checkNotNull
        // with an IllegalStateException.
        val bytes = controller.context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "Could not open the backup." }
            ByteArrayOutputStream().apply {
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // 32 MB cap on backup size.
                    require(size().toLong() + read <= LibraryBackupCodec.MAX_BYTES) { "Backup exceeds the 32 MB limit." }
                    write(buffer, 0, read)
                }
            }.toByteArray()
        }
        return LibraryBackupCodec.decode(String(bytes, Charsets.UTF_8))
    }
}
