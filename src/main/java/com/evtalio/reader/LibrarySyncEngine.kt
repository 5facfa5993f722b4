package com.evtalio.reader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LibrarySyncEngine(context: Context) {
    private val context = context.applicationContext

    /**
     * All instances share one companion-level mutex, so syncs never overlap, even across engines;
     * the work runs on the IO dispatcher.
     */
    suspend fun sync(expectedOwner: String? = null, onConflict: (String) -> Unit = {}): SyncResult = withContext(Dispatchers.IO) {
        gate.withLock {
            val pull = AccountLibrarySync.pull()
            if (pull is AccountReadResult.Signout) throw AccountSignedOut()
            // Checked before any local read or push, so a switched account aborts the sync before
            // either library is touched.
            if (expectedOwner != null && pull.ownerAccountId() != expectedOwner) throw LibraryOwnerChanged()
            // Any other non-Ready pull reports the remote as unavailable; the fallback text covers
            // results that carry no error.
            val remote = pull as? AccountReadResult.Ready ?: return@withLock SyncResult(
                account = pull.ownerAccountId(),
                remoteAvailable = false,
                error = pull.errorOrNull() ?: "Sign in to sync your library.",
            )
            val local = PersistentLibraryStore(context.filesDir).exportEntries()
            val localById = local.associateBy { it.manga.id }
            val remoteById = remote.payload.entries.associateBy { it.manga.id }
            val result = LibraryMergePolicy().merge(
                local = local,
                remote = remote.payload.entries,
                tombstones = remote.payload.tombstones,
            )

            val mergedById = result.entries.associateBy { it.manga.id }
            val pushedTombstones = result.tombstones.toMutableMap()

            // Entries whose cover differs from the remote copy are pushed with a cleared cover
            // and a newer timestamp.
            val payloadEntries = result.entries.map { entry ->
                val retainedRelease = LibraryReleasePolicy.preserveReleaseTime(
                    merged = entry,
                    existing = remoteById[entry.manga.id],
                )
                // Entries absent remotely also take the else branch, since a missing remote copy
                // never matches.
                if (remoteById[entry.manga.id]?.manga?.coverUrl == entry.manga.coverUrl) {
                    retainedRelease
                } else {
                    val cleared = retainedRelease.copy(
                        manga = retainedRelease.manga.copy(coverUrl = ""),
                        updatedAt = maxOf(retainedRelease.updatedAt + 1L, System.currentTimeMillis()),
                    )
                    pushedTombstones.putAll(LibraryMergePolicy.replaceTombstones(listOf(retainedRelease), listOf(cleared)))
                    cleared
                }
            }
            val payload = AccountLibraryPayload(payloadEntries, pushedTombstones)
            // A non-null push result ends the sync as it is and skips repair detection.
            remote.push { payload }?.let { return@withLock it }

            val entriesToRepair =
                payload.entries.filter {
                    // Cleared covers are blank here, so only entries that kept the remote cover
                    // can qualify.
                    it.manga.coverUrl.isNotBlank() &&
                        (localById[it.manga.id]?.manga?.coverUrl.orEmpty().isBlank() ||
                            remoteById[it.manga.id]?.manga?.coverUrl.orEmpty().isBlank())
                }
            val repairableLocalIds =
                entriesToRepair
                    .filter {
                        !MangaStore.isImportedManga(it.manga) &&
                            !it.manga.isUserDeleted &&
                            localById[it.manga.id] != null &&
                            localById[it.manga.id]?.manga?.coverUrl.orEmpty().isBlank()
                    }
                    .map { it.manga.id }

            SyncResult(
                account = remote.account.accountId,
                localEntries = local,
                merged = payload.entries,
                mergedTombstones = payload.tombstones,
                remoteAvailable = true,
                pushRequired = result.pushRequired,
                entriesToRepair = entriesToRepair,
                repairableLocalIds = repairableLocalIds,
            )
        }
    }

    companion object {
        private val gate = Mutex()
    }
}
