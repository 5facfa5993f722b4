/*
 * Runs one check of an owner's library for new chapters. It loads each title's chapter catalog,
 * records it in the ledger and local store, posts any alert event, and saves a status summary.
 * Runs from every instance are serialized by one shared mutex. Each run checks at most 100 titles
 * within a 220-second budget. A stored cursor makes the next run start after the last title
 * checked, so a large library is covered over several runs. Each non-null hook parameter replaces
 * the default owner lookup, loader, poster or permission check.
 */
package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.SourceEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

internal class ReleaseAlertChecker(context: Context) {
    private val app = context.applicationContext

    /**
     * reason is "no_owner" when no owner resolves, "budget" when titles were left unchecked, and
     * empty otherwise.
     */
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
            // With no permission hook, posting is allowed.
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
            val poster = notificationPoster ?: { event, retry -> ReleaseAlertNotifier(app).post(event, retry) }
            val preferences = ReleaseAlertPreferences(app)
            val queue = preferences.read().enabled
            // Sorting by id keeps the cursor split stable from one run to the next.
            val all = LocalStore(app).use { it.entries(owner) }.sortedBy { it.manga.id }
            // A run that stopped at its title limit or budget resumes after the last title it checked.
            val cursor = preferences.cursor(owner)
            // Rotates the list: ids 1, 3, 5, 7 with cursor 3 become 5, 7, 1, 3, so titles that
            // were not reached come first.
            val entries = all.filter { it.manga.id > cursor } + all.filter { it.manga.id <= cursor }
            val deadline = System.currentTimeMillis() + RUN_BUDGET_MS
            var checked = 0
            var posted = 0
            var failed = 0
            var skipped = 0
            for (entry in entries.take(MAX_TITLES)) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                val metadata = runCatching {
                    // The timeout is the time left in the whole budget, so one slow title cannot
                    // run past the deadline.
                    withTimeout(remaining) { loader(entry) }
                }.getOrNull()
                // A stopped job ends the run here; only a title's own timeout counts as a failure.
                ensureActive()
                checked++
                preferences.cursor(owner, entry.manga.id)
                if (metadata == null) {
                    failed++
                    continue
                }
                // A response without "chapters" yields an empty list rather than an error.
                val chapters = (metadata.optJSONArray("chapters") ?: JSONArray()).objects().map { MangaChapter.fromJson(it) }
                val now = System.currentTimeMillis()
                val delivered = LocalStore(app).use { store -> ReleaseAlertLedger(app).use { ledger ->
                    val event = ledger.observe(owner, entry, chapters, now, queue)
                    store.mergeReleaseCatalog(owner, entry.manga.id, entry.manga.url, chapters, metadata.optString("coverUrl"), now,
                        metadata.optBoolean("catalogComplete", true), metadata.optString("seriesStatus"))
                    // The permission and owner check runs only at posting time, so a change of
                    // owner during the run blocks the alert. No event gives null.
                    event?.let { ReleaseAlertDelivery.post(ledger, it, { canPost && ownerProvider?.invoke() == owner }, poster) }
                } }
                when (delivered) {
                    null -> skipped++
                    true -> posted++
                    false -> failed++
                }
            }
            // Counts titles cut off by the title limit as well as by the deadline. For example,
            // 250 entries with 100 checked leave 150 pending.
            val pending = entries.size - checked
            // This is the ledger's backlog of undelivered notifications, which is separate from
            // the titles not yet checked.
            val waiting = ReleaseAlertLedger(app).use { it.pendingCount(owner) }
            preferences.record(owner, ReleaseAlertStatus(
                lastCheckAt = System.currentTimeMillis(),
                checkedTitles = checked,
                postedNotifications = posted,
                failedTitles = failed,
                skippedTitles = skipped,
                pendingNotifications = waiting,
                moreRemaining = pending > 0,
                message = "Checked $checked of ${entries.size} titles: $posted new chapter alert(s), $failed failed." +
                    if (pending > 0) " The rest follow in the next check." else "",
            ))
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
