/*
 * Removes an owner's chapter downloads after the given preparation jobs finish. It posts a notice
 * only if that owner is still the signed-in account.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext

internal class DeleteDownloadGroup(
    private val preparations: List<Job>,
    private val owner: String,
    private val controller: MangaAppController,
    private val mangaId: String?,
) {
    suspend operator fun invoke() {
        try {
            preparations.joinAll()
            // NonCancellable lets the file and store cleanup finish even if the caller is
            // cancelled partway through.
            val removedCount = withContext(NonCancellable + Dispatchers.IO) {
                DeleteDownloadGroupCount(controller, owner, mangaId).invoke()
            }
            if (owner == controller.accountId) {
                controller.downloadRecovery = null
                controller.notice =
                    "$removedCount chapter downloads removed. Your library, bookmarks and reading progress are kept."
            }
        } finally {
            // Runs on success, failure and cancellation, so the owner always leaves the deleting
            // set.
            MangaAppController.deletingDownloadOwners.remove(owner)
        }
    }
}
