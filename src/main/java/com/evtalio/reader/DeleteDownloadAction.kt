/*
 * Removes a download's files, then its store record, both inside
 * DownloadService.withDownloadStopped for that owner and id.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.deleteDownloadAction(
    owner: String,
    id: String,
    record: DownloadRecord,
) {
    DownloadService.withDownloadStopped(owner, id) {
        removeDownloadFiles(owner, record)
        store.removeDownload(owner, id)
    }
    notice = "Download removed. Your library and reading position are kept."
}
