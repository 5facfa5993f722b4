/*
 * Checks downloaded chapters on the IO dispatcher and stores the report, or a failure notice, only
 * if the owner is still the current account.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.runDownloadHealthCheck(
    owner: String,
    mangaId: String?,
) {
    try {
        val report = withContext(Dispatchers.IO) {
            checkDownloadedChaptersResult(this@runDownloadHealthCheck, owner, mangaId)
        }
        if (owner == accountId) downloadHealth = report
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation stops the coroutine rather than showing the failure
        // notice.
        throw exception
    } catch (_: Exception) {
        if (owner == accountId) {
            notice = "Could not finish checking downloads. Your files are kept."
        }
    } finally {
        if (owner == accountId) checkingDownloadHealth = false
    }
}
