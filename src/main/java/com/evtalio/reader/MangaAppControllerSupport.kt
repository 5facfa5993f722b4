/*
 * Loads an account's support reports off the main thread and keeps them only if the generation,
 * account and API base still match the controller's, so an outdated load never replaces newer
 * reports.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.refreshSupportReports(
    generation: Long,
    accountId: String,
    apiBase: String,
) {
    try {
        val reports = withContext(Dispatchers.IO) { supportStore.list(accountId) }
        if (generation == supportReportsGeneration && accountId == this.accountId && apiBase == this.apiBase) {
            supportReports = reports
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops.
        throw cause
    } catch (_: Exception) {
        // Load failures are ignored; the current list is kept.
    }
}
