/*
 * Resets a download to a clean paused state after a browser chapter refresh, but only while the
 * recovery request is current and the stored download still matches the record. For a batched
 * download, the batch is paused too, with a resume hint. Returns true only when the reset was
 * written.
 */
package com.evtalio.reader

import org.json.JSONObject

internal suspend fun MangaAppController.saveDownloadRecoverySaved(
    owner: String,
    record: DownloadRecord,
    request: DownloadRecoveryRequest,
    document: Long,
    fresh: JSONObject
): Boolean {
    // A download missing from the store yields false with nothing written.
    val current = store.download(owner, record.id) ?: return false
    // A completed download, or any change to manga, chapter or batch, makes the reset stale.
    return if (
        recoveryIsCurrent(request, document) &&
        current.state != "complete" &&
        current.mangaId == record.mangaId &&
        current.chapter == record.chapter &&
        current.batchId == record.batchId
    ) {
        // Progress and failure fields are zeroed so resuming starts over; only this write passes
        // the fresh JSON.
        store.putDownload(owner, current.copy(
            state = "paused",
            error = "",
            progress = 0,
            total = 0,
            failureHost = "",
            failureStage = "",
            failedAt = 0L
        ), fresh)
        if (current.batchId.isNotBlank()) {
            val batch = store.batch(owner, current.batchId)
            if (batch != null) {
                // Clear leftover state on the other paused, non-failed downloads of the same batch
                store.downloadsForIds(owner, batch.downloadIds).forEach { sibling ->
                    if (sibling.id != record.id && sibling.state == "paused" && sibling.failedAt == 0L) {
                        store.putDownload(owner, sibling.copy(error = "", failedAt = 0L))
                    }
                }
                store.putBatch(owner, batch.copy(
                    state = "paused",
                    error = "Browser chapter refreshed. Resume this series download when ready."
                ))
            }
        }
        true
    } else {
        false
    }
}
