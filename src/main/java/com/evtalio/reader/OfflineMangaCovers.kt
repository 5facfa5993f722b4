/*
 * Stores one downloaded cover image per owner, server endpoint and manga id in the app's no-backup
 * storage, and reads it back with a flag saying whether it came from the requested URL. Each cover
 * is written through AtomicFile as a fixed 64-byte URL id followed by the image, and read splits
 * the file at that offset. Every operation takes one lock, so reads, saves and the trimming that
 * follows each save never interleave, and the modification time that read refreshes gives trim its
 * recency order.
 */
package com.evtalio.reader

import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.File
import java.io.IOException

class OfflineMangaCovers(context: Context) {
    private val root = File(context.noBackupFilesDir, "manga-covers-v1")

    data class Key(
        val owner: String,
        val endpoint: String,
        val mangaId: String,
    )

    /**
     * When matchesUrl is false the bytes were saved for a different URL, but they are still
     * returned.
     */
    data class Saved(
        val bytes: ByteArray,
        val matchesUrl: Boolean,
    )

    // A cover file holds the stable id of its URL followed by the image bytes.
    fun read(key: Key, url: String): Saved? = synchronized(lock) {
        val file = target(key)
        // Any failure, such as a missing file or a short read, yields null instead of an
        // exception.
        runCatching {
            DataInputStream(AtomicFile(file).openRead()).use { input ->
                val imageSize = file.length() - urlHashSize
                // Files no longer than the 64-byte header, or with an image over the limit, count
                // as missing; a 1,064-byte file holds a 1,000-byte image.
                if (imageSize !in 1..maxImageBytes.toLong()) return@runCatching null
                val storedHash = ByteArray(urlHashSize).also(input::readFully)
                val image = ByteArray(imageSize.toInt()).also(input::readFully)
                val now = System.currentTimeMillis()
                // The timestamp is refreshed at most once an hour, so trim's recency order is only
                // hour-accurate but most reads write nothing.
                if (now - file.lastModified() >= 60 * 60_000L) file.setLastModified(now)
                Saved(
                    bytes = image,
                    matchesUrl = storedHash.toString(Charsets.US_ASCII) == stableId(url),
                )
            }
        }.getOrNull()
    }

    @Throws(IOException::class)
    fun save(key: Key, url: String, bytes: ByteArray) {
        synchronized(lock) {
            // Empty or oversized images are skipped silently rather than rejected with an error.
            if (bytes.size !in 1..maxImageBytes) return
            val file = target(key)
            // check throws IllegalStateException when the owner directory cannot be created.
            check(file.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                output.write(stableId(url).toByteArray(Charsets.US_ASCII))
                output.write(bytes)
                atomic.finishWrite(output)
            } catch (error: Throwable) {
                // failWrite discards the partial file, so the previous cover stays as it was.
                atomic.failWrite(output)
                throw error
            }
            trim()
        }
    }

    fun clearOwner(owner: String) = synchronized(lock) {
        ownerDirectory(owner).deleteRecursively()
    }

    private fun ownerDirectory(owner: String) = File(root, stableId(owner))

    /**
     * The NUL between endpoint and mangaId keeps endpoint "ab" with id "c" apart from endpoint "a"
     * with id "bc".
     */
    private fun target(key: Key) = File(
        ownerDirectory(key.owner),
        "${stableId("${key.endpoint}\u0000${key.mangaId}")}.cover",
    )

    // Deletes the least recently used covers until the store is within its limits.
    private fun trim() {
        val files = root.listFiles().orEmpty().flatMap { directory ->
            directory.listFiles { file -> file.extension == "cover" }.orEmpty()
                .map { file -> file to file.length() }
        }
        var count = files.size
        var bytes = files.sumOf { it.second }
        if (count <= maxEntries && bytes <= maxStoreBytes) return
        // Oldest files go first, and a failed delete leaves the totals unchanged; with 1,030
        // covers under the byte limit, the six oldest are removed.
        for ((file, size) in files.sortedBy { it.first.lastModified() }) {
            if (count <= maxEntries && bytes <= maxStoreBytes) return
            if (file.delete()) { count -= 1; bytes -= size }
        }
    }

    companion object {
        private const val maxEntries = 1024; private const val maxStoreBytes = 64L * 1024 * 1024
        /**
         * The lock sits in the companion, so separate instances over the same directory still wait
         * on each other.
         */
        private const val urlHashSize = 64; const val maxImageBytes = 512 * 1024; private val lock = Any()
    }
}
