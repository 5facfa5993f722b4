/*
 * Stops, pauses and marks an owner's downloads (all of them, or only one manga's when mangaId is
 * set), then deletes their files one record at a time. It then prunes the store to match what was
 * actually removed, and that removed count drives both the error message and which ids are
 * dropped.
 */
package com.evtalio.reader

import java.io.File
import java.io.IOException

internal class DeleteDownloadGroupCount(
    private val controller: MangaAppController,
    private val owner: String,
    private val mangaId: String?,
) {
    suspend operator fun invoke(): Int = LocalStore(controller.context).use { store ->
        val records = store.downloads(owner).filter { mangaId == null || it.mangaId == mangaId }
        val batches = store.batches(owner).filter { mangaId == null || it.mangaId == mangaId }
        val batchIds = batches.map(DownloadBatch::id)
        val recordIds = records.map(DownloadRecord::id)
        DownloadService.stopDownloads(owner, batchIds, recordIds)
        batchIds.forEach { store.pauseBatchRecords(owner, it, "Paused for download removal.") }
        store.markDownloadsForRemoval(owner, records)
        var removedCount = 0
        try {
            // With no manga filter, the owner's whole sample folder is deleted too; a failure here
            // aborts before any record is touched, leaving removedCount at 0.
            if (mangaId == null && !File(controller.context.noBackupFilesDir, "sample/$owner").deleteRecursively()) {
                throw IOException("The sample files could not be removed.")
            }
            records.forEachIndexed { index, record ->
                controller.removeDownloadFiles(owner, record)
                // The count rises only after a record's files are gone, so a failure on the third
                // of five records leaves removedCount at 2.
                removedCount = index + 1
            }
        } catch (error: Exception) {
            throw IOException(
                "Removed $removedCount of ${records.size} chapter downloads. " +
                    "Remaining downloads are paused. ${error.message.orEmpty()}",
                error,
            )
        } finally {
            // Only downloads whose files are gone are dropped; batches go only when every selected download was removed.
            val removedIds = records.take(removedCount).map(DownloadRecord::id)
            val removedAllSelected = removedCount == records.size
            store.removeDownloads(owner, removedIds, if (removedAllSelected) batchIds else emptyList())
        }
        removedCount
    }
}
