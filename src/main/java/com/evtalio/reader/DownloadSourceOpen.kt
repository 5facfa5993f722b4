/*
 * Looks up the recovery request on the IO dispatcher, then drops it if the account or API base
 * changed during the lookup. Otherwise it stops the download, closes the reader, opens the browser
 * on the chapter link and stores the request. Last it sets a notice for MangaHub or for other
 * sources.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadSourceOpen(
    private val owner: String,
    private val controller: MangaAppController,
    private val endpoint: String,
    private val record: DownloadRecord
) : suspend () -> Unit {
    override suspend fun invoke() {
        val request = withContext(Dispatchers.IO) {
            // An IOException from the lookup is not caught here and leaves invoke before any state
            // changes.
            DownloadRecoveryLookup(controller, owner, record, endpoint)()
        } ?: return
        if (owner != controller.accountId || endpoint != controller.apiBase) return
        val target = request.record
        // A batch is paused as a whole, while a download without a batch is cancelled alone.
        if (target.batchId.isNotBlank()) DownloadService.pauseBatch(controller.context, owner, target.batchId)
        else DownloadService.cancel(owner, target.id)
        controller.pendingRead = false
        controller.setReaderOpen(false)
        controller.requestBrowser(request.chapterUrl)
        controller.setDownloadRecovery(request)
        controller.setNotice(
            if (request.mangaHub) "When MangaHub opens the chapter, tap Verify chapter. Then return to Downloads and resume."
            else "Open ${target.chapter.title} normally, complete any source check, then tap Detect manga. Return to Downloads and resume the series."
        )
    }
}
