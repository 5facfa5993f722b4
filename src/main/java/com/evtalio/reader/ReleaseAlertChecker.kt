package com.evtalio.reader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class ReleaseAlertChecker(context: Context) {
    private val app = context.applicationContext

    data class Result(
        val owner: String?,
        val checked: Int = 0,
        val posted: Int = 0,
        val failed: Int = 0,
        val skipped: Int = 0,
        val pending: Int = 0,
        val moreRemaining: Boolean = false,
        val reason: String = "",
    )

    suspend fun run(
        metadataLoader: (suspend (LibraryEntry) -> JSONObject)? = null,
        notificationPoster: ((ReleaseAlertEvent, Boolean) -> Boolean)? = null,
        ownerProvider: (() -> String?)? = { ReleaseAlertOwner.current(app) },
        permissionAvailable: (() -> Boolean)? = null,
    ): Result = gate.withLock {
        withContext(Dispatchers.IO) {
            val owner = ownerProvider?.invoke()
                ?: return@withContext Result(owner = null, reason = "no_owner")
            val canPost = permissionAvailable?.invoke() ?: true
            val personal = PersonalLibraryClient(app)
            val source = SourceEngine(app)
            val loader: suspend (LibraryEntry) -> JSONObject = metadataLoader ?: { entry ->
                // Personal titles are loaded from the owner's own library, never from the remote source.
                if (entry.manga.url.startsWith("evtalio-personal:")) {
                    personal.loadTitle(owner, entry.manga.url).toJson().put("kind", "title")
                } else {
                    source.loadReleaseCatalog(entry.manga.url)
                }
            }
            val poster = notificationPoster ?: { event, silent -> ReleaseAlertNotifier.post(app, event, silent) }
            val entries = LibraryStore(app).followed(owner).sortedBy { it.manga.id }
            val deadline = System.currentTimeMillis() + RUN_BUDGET_MS
            var checked = 0
            var posted = 0
            var failed = 0
            var skipped = 0
            for (entry in entries.take(MAX_TITLES)) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                val metadata = runCatching {
                    withTimeout(remaining) { loader(entry) }
                }.getOrNull()
                checked++
                if (metadata == null) {
                    failed++
                    continue
                }
                val event = ReleaseAlertEvent.detect(entry, metadata)
                if (event == null) {
                    skipped++
                    continue
                }
                if (poster(event, !canPost)) posted++ else failed++
            }
            val pending = entries.size - checked
            Result(
                owner = owner,
                checked = checked,
                posted = posted,
                failed = failed,
                skipped = skipped,
                pending = pending,
                moreRemaining = pending > 0,
                reason = if (pending > 0) "budget" else "",
            )
        }
    }

    companion object {
        private const val MAX_TITLES = 100
        private const val RUN_BUDGET_MS = 220_000L
        private val gate = Mutex()
    }
}
