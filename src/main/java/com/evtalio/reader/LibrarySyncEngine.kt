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
            val session = AccountSessionSnapshot.capture(context) ?: throw IllegalStateException("Sign in to sync your library.")
            val owner = session.user.id
            // Checked before any local read or push, so a switched account aborts the sync before
            // either library is touched.
            if (expectedOwner != null && owner != expectedOwner) throw IllegalStateException("The signed-in account changed. Sync again.")
            val state = AccountSyncState(context)
            state.attempt(owner, session.endpoint)
            try {
                LocalStore(context).use { store -> exchange(session, store, onConflict) }.also {
                    state.finished(owner, session.endpoint, it.pending)
                }
            } catch (error: Exception) {
                state.failed(owner, session.endpoint, error)
                throw error
            }
        }
    }

    /**
     * Applies every account row (a dirty local row is left for the push), then sends the dirty
     * rows. A row the account holds at a newer revision is merged into the local one and the
     * merge goes up in the next round; what is still dirty after three rounds waits for the next
     * sync.
     */
    private suspend fun exchange(session: AccountSessionSnapshot, store: LocalStore, onConflict: (String) -> Unit): SyncResult {
        val owner = session.user.id
        val remote = AccountLibrarySync.pull(session)
        remote.entries.forEach {
            store.applyRemoteSync(owner, it.manga.id, it)
            store.queueLatestChapterSync(owner, it.manga.id, it.revision, it.toJson())
        }
        remote.tombstones.forEach { (id, revision) -> store.applyTombstone(owner, id, revision) }
        var uploaded = 0
        for (round in 1..3) {
            val dirty = store.dirty(owner)
            if (dirty.isEmpty()) break
            // A sign-out or account switch mid-sync stops before anything more is sent.
            check(session.isCurrent()) { "The signed-in account changed. Sync again." }
            dirty.chunked(100).forEach { rows ->
                val answer = AccountLibrarySync.push(session, rows)
                rows.forEach { (id, sent, revision) ->
                    val taken = answer.applied[id]
                    if (taken != null) {
                        store.markSynced(owner, id, taken, sent)
                        uploaded++
                        return@forEach
                    }
                    val incoming = answer.entries.firstOrNull { it.manga.id == id }
                    val remoteRevision = incoming?.revision ?: answer.tombstones[id] ?: return@forEach
                    if (store.mergeSyncConflict(owner, id, sent, revision, incoming, remoteRevision)) {
                        LibrarySyncFeedback.conflictMessage(sent.optBoolean("_deleted") && incoming != null)?.let(onConflict)
                    }
                }
            }
        }
        val pending = store.dirtyCount(owner)
        return SyncResult(owner, uploaded, pending, pending == 0)
    }

    companion object {
        private val gate = Mutex()
    }
}
