/*
 * Sends a command to its batch while that batch is queued or running, and otherwise to the
 * chapter; "repair" always goes to the chapter.
 */
package com.evtalio.reader

internal fun routeDownloadCommand(
    action: String,
    record: DownloadRecord,
    batch: DownloadBatch?,
    startBatch: (DownloadBatch) -> Unit,
    startChapter: (DownloadRecord) -> Unit,
) {
    if (action != "repair" && batch != null && batch.state in setOf("queued", "running")) {
        startBatch(batch)
    } else {
        startChapter(record)
    }
}
