/*
 * Stores encoded chapter pages in one unlinked temporary file, keyed by URL, with an in-memory
 * slot map giving each page's offset, capacity, length, epoch and version. save writes the bytes
 * and then records the slot, and read returns them only when the caller's epoch matches. Low disk
 * space or any write error clears canPreload, after which save does nothing; close also clears it
 * and drops every slot.
 */
package com.evtalio.reader.ui

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

private const val MinimumCacheFreeBytes = 64L * 1024L * 1024L

class ReaderChapterPageFiles(private val cacheDir: File) : AutoCloseable {
    private data class Slot(
        val offset: Long,
        val capacity: Int,
        val length: Int,
        val epoch: Long,
        val version: Long
    )

    private val slots = ConcurrentHashMap<String, Slot>()
    private var file: RandomAccessFile? = null
    @Volatile
    var canPreload = true
        private set

    fun contains(url: String, epoch: Long) = slots[url]?.epoch == epoch

    @Synchronized
    fun read(url: String, epoch: Long, owner: Any): ReaderEncodedPage? {
        val slot = slots[url]?.takeIf { it.epoch == epoch } ?: return null
        val input = file ?: return null
        return try {
            input.seek(slot.offset)
            val bytes = ByteArray(slot.length)
            input.readFully(bytes)
            ReaderEncodedPage(bytes, slot.version, epoch, owner)
        } catch (_: IOException) {
            slots.remove(url)
            null
        }
    }

    @Synchronized
    fun save(url: String, page: ReaderEncodedPage) {
        if (!canPreload) return
        val previous = slots[url]
        // A page from an older epoch never replaces a newer one, while an equal epoch overwrites.
        if (previous?.epoch?.let { it > page.epoch } == true) return
        try {
            val length = page.bytes.size
            // A slot with capacity 40000 takes a 30000-byte page in place, keeping capacity 40000
            // and length 30000; a larger page is appended at the end of the file.
            val reusable = previous?.takeIf { it.capacity >= length }
            if (reusable == null && cacheDir.usableSpace - length < MinimumCacheFreeBytes) {
                canPreload = false
                return
            }
            val output = file ?: open().also { file = it }
            val offset = reusable?.offset ?: output.length()
            output.seek(offset)
            // The slot is dropped before writing so that a failed write leaves no entry pointing
            // at partial bytes.
            slots.remove(url)
            output.write(page.bytes)
            slots[url] = Slot(offset, reusable?.capacity ?: length, length, page.epoch, page.version)
        } catch (_: IOException) {
            canPreload = false
        }
    }

    private fun open(): RandomAccessFile {
        val temporary = File.createTempFile("evtalio-open-chapter-", ".tmp", cacheDir)
        return try {
            RandomAccessFile(temporary, "rw").also {
                // The name is removed at once, so the data lives only while this handle stays
                // open.
                if (!temporary.delete()) {
                    it.close()
                    throw IOException("Temporary chapter storage is unavailable.")
                }
            }
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    @Synchronized
    override fun close() {
        canPreload = false
        slots.clear()
        try {
            file?.close()
        } finally {
            file = null
        }
    }

}
