/*
 * Queues the next unread chapters on the IO dispatcher and starts the download service, unless the
 * source only allows its website reader.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadNextUnread(
    private val manga: MangaTitle,
    private val controller: MangaAppController,
    private val owner: String,
    private val chapters: List<MangaChapter>,
) {
    suspend operator fun invoke() {
        if (!SourceCatalog.nativeAllowed(manga.url)) {
            controller.notice = "This source uses its website reader."
            return
        }
        val batch = withContext(Dispatchers.IO) {
            DownloadNextUnreadBatch(controller, owner, manga, chapters).invoke()
        }
        // Both the service start and the notice need a created batch and an owner who is still the
        // current account.
        if (owner == controller.accountId && batch != null) {
            DownloadService.startBatch(controller.context, owner, batch.id)
            controller.notice = "Next ${chapters.size} unread chapters queued."
        }
    }
}
