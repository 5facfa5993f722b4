/*
 * Builds the account sync status text from a snapshot of pending changes, last success time and
 * error, and publishes it only if the request generation, account and endpoint are still current.
 */
package com.evtalio.reader

import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.refreshAccountSyncStatus(
    generation: Long,
    owner: String,
    endpoint: String
) {
        try {
            // Read the sync snapshot on the IO dispatcher.
            val (dirty, last, localError) = withContext(Dispatchers.IO) {
                snapshotSyncState(owner, endpoint)
            }
            // The snapshot suspended, so a newer refresh or account switch may have happened; a
            // stale result is dropped.
            if (
                generation != accountSyncStatusGeneration ||
                owner != accountId ||
                endpoint != apiBase
            ) return

            val lastSyncedAt = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT,
                java.text.DateFormat.SHORT
            ).format(Date(last))
            val base = when {
                // An in-progress sync wins over counts; Synced needs no pending changes and a
                // recorded success.
                syncState.inProgress(owner, endpoint) -> "Syncing"
                dirty <= 0 && last > 0L -> "Synced"
                else -> "Saved on this device"
            }

            accountSyncStatus =
                "$base · ${if (last > 0L) "Last synced at $lastSyncedAt" else "Not synced yet"}" +
                    "${if (dirty > 0) " · $dirty pending changes" else ""}" +
                    "${if (localError.isBlank()) "" else ". $localError"}"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error status.
            throw e
        } catch (e: Exception) {
            if (
                generation == accountSyncStatusGeneration &&
                owner == accountId &&
                endpoint == apiBase
            ) {
                accountSyncStatus =
                    "Sync status is unavailable. Your saved library stays on this device."
            }
        }
    }
