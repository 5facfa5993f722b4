/*
 * Marks every chapter of a manga on the IO dispatcher. Sync and a notice follow only if the owner
 * is still the active account, and any status other than "read" gets the unread message.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MarkAllChapters(
    private val owner: String,
    private val controller: MangaAppController,
    private val status: String,
    private val mangaId: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.IO) { MarkAllChaptersUpdate(controller, owner, mangaId, status)() }
        if (owner == controller.accountId) {
            controller.scheduleSync()
            controller.setNotice(if (status == "read") "All available chapters marked read." else "All chapters marked unread.")
        }
    }
}
