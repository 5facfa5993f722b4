/*
 * Stores each account's library entries, download records, download batches, removal archive and
 * pending reader resume choices in SQLite, with every row keyed by account and id and its data
 * kept as a JSON payload. Library writes go through writeEntry, which keeps the larger revision,
 * sets the dirty flag used for upload, clears the deleted flag and drops any archived copy.
 * Deletions leave a dirty tombstone in library, and the prior row is copied into removed_library
 * first so it can be restored. Sync code reads dirty rows, reports uploads through markSynced and
 * applies server data through applyRemoteSync, applyTombstone or mergeSyncConflict, none of which
 * overwrite a row holding an unsent local edit. After committing, writers bump the companion
 * counters, which observers can collect as StateFlows to know when to reload.
 */
package com.evtalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.math.max

/**
 * Schema version 4; opening a database created under an older version runs onUpgrade before any
 * query.
 */
class LocalStore(context: Context) : SQLiteOpenHelper(context, "evtalio.db", null, 4) {
    override fun onCreate(db: SQLiteDatabase) {
        // Rows are unique per (account,id). Tombstones stay in this table with deleted=1 so they
        // can still be uploaded, and a row inserted without a dirty value defaults to needing
        // upload.
        db.execSQL("CREATE TABLE library(account TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,revision INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 1,deleted INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(account,id))")
        // manifest defaults to an empty JSON object, so a row written without one still parses in
        // manifest().
        db.execSQL("CREATE TABLE downloads(account TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,manifest TEXT NOT NULL DEFAULT '{}',PRIMARY KEY(account,id))")
        // The same helpers run in onCreate and onUpgrade, so fresh installs and upgraded databases
        // end with the same tables; IF NOT EXISTS lets each helper run twice without failing.
        createBatchTable(db)
        createRemovedTable(db)
        createReaderResumeTable(db)
    }

    private fun createBatchTable(db: SQLiteDatabase) {
        // One row per download batch, holding the DownloadBatch JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_batches(account TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(account,id))")
    }

    private fun createRemovedTable(db: SQLiteDatabase) {
        // removed_at orders recentlyRemoved newest first and decides in importBackup which removal
        // is newer.
        db.execSQL("CREATE TABLE IF NOT EXISTS removed_library(account TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,revision INTEGER NOT NULL DEFAULT 0,removed_at INTEGER NOT NULL,PRIMARY KEY(account,id))")
    }

    private fun createReaderResumeTable(db: SQLiteDatabase) {
        // At most one pending choice per title; source stores the manga url, so readerResumeChoice
        // stops finding the choice once the title's url changes.
        db.execSQL("CREATE TABLE IF NOT EXISTS reader_resume_choices(account TEXT NOT NULL,id TEXT NOT NULL,source TEXT NOT NULL,device TEXT NOT NULL,PRIMARY KEY(account,id))")
    }

    // Decoded library rows reused across entries() reads.
    private val libraryRows = LibraryRowReadCache()

    /**
     * Steps are gated on oldVersion and run in order, so an upgrade from 1 runs all three, while
     * one from 3 only creates the resume table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Batches were added in version 2.
        if (oldVersion < 2) createBatchTable(db)
        if (oldVersion < 3) {
            createRemovedTable(db)
            // Preserve entries already marked deleted by the old schema. Their
            // original removal time is unknown, so the migration records when
            // the recovery archive learned about them.
            db.execSQL("INSERT OR IGNORE INTO removed_library(account,id,payload,revision,removed_at) SELECT account,id,payload,revision,? FROM library WHERE deleted=1", arrayOf(System.currentTimeMillis()))
        }
        // Version 4 adds the reader resume choices table.
        if (oldVersion < 4) {
            createReaderResumeTable(db)
        }
    }

    /**
     * Merges a fetched chapter list into the stored entry and returns the observed entry, or null
     * when the title is missing, tombstoned, has a url other than expectedUrl, or when chapters is
     * empty. The result is returned even when nothing had to be written.
     */
    @Synchronized
    fun mergeReleaseCatalog(
        account: String,
        id: String,
        expectedUrl: String,
        chapters: List<MangaChapter>,
        coverUrl: String,
        observedAt: Long,
        complete: Boolean = true,
        seriesStatus: String = ""
    ): LibraryEntry? {
        // Records whether a row was written, so changed() fires only for real writes and only
        // after the transaction has committed.
        var written = false
        val result = writableDatabase.transaction {
            // entry() skips tombstones, so a deleted title is never refreshed back into the
            // library.
            val entry = entry(account, id)
                ?.takeIf { it.manga.url == expectedUrl && chapters.isNotEmpty() }
                ?: return@transaction null
            // complete is passed to ReleaseAlertPolicy.catalog unchanged; the merged catalog comes
            // from the stored chapters and the new ones.
            val catalog = ReleaseAlertPolicy.catalog(entry.manga.chapters, chapters, complete)
            // A blank coverUrl keeps the stored cover, and a status that
            // PublicationMetadata.status maps to null keeps the stored seriesStatus.
            val observed = LibraryReleasePolicy.withCatalog(entry, catalog, observedAt).let {
                it.copy(manga = it.manga.copy(
                    coverUrl = coverUrl.ifBlank { it.manga.coverUrl },
                    seriesStatus = PublicationMetadata.status(seriesStatus) ?: it.manga.seriesStatus
                ))
            }
            // The comparison happens before updatedAt is touched, so a fetch that changes nothing
            // leaves the row and its timestamp alone.
            if (observed != entry) {
                // updatedAt never moves backward: stored 500 with observedAt 400 keeps 500, while
                // observedAt 900 gives 900.
                val refreshed = observed.copy(
                    updatedAt = maxOf(entry.updatedAt, observedAt)
                )
                // The row keeps its current dirty flag, so a catalog refresh alone is never queued
                // for upload.
                writeEntry(account, refreshed, dirty = syncRow(this, account, id)?.dirty == true)
                written = true
            }
            observed
        }
        // Notification happens outside the transaction block, after the commit.
        if (written) changed()
        return result
    }

    /**
     * Returns the account's active entries sorted newest updatedAt first. Rows are read in reverse
     * insertion order and decoded through libraryRows, which is given id, payload and revision so
     * a cached decode can be reused. sortedByDescending is stable, so entries with equal updatedAt
     * keep the newest-rowid-first order.
     */
    @Synchronized
    fun entries(account: String): List<LibraryEntry> {
        val seen = mutableSetOf<String>()
        val rows = readableDatabase.rawQuery("SELECT id,payload,revision FROM library WHERE account=? AND deleted=0 ORDER BY rowid DESC", arrayOf(account)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    // A row that fails to decode is skipped and not added to seen, so it also
                    // leaves the cache on the retain call below.
                    runCatching { libraryRows.read(account, id, cursor.getString(1), cursor.getLong(2)) }.getOrNull()?.let {
                        seen += id
                        add(it)
                    }
                }
            }
        }
        // Drop cached rows that are no longer present in storage.
        libraryRows.retain(account, seen)
        // Sorting happens after the cursor is closed; the cache has already been trimmed to the
        // ids just read.
        return rows.sortedByDescending { it.updatedAt }
    }

    // Closing the helper also discards the decoded row cache.
    @Synchronized
    override fun close() {
        libraryRows.clear()
        // The cache is emptied before the helper closes so that no decoded rows outlive the open
        // database.
        super.close()
    }

    /**
     * Counts every non-tombstoned row, including rows that entries() would drop as undecodable, so
     * it can exceed entries().size.
     */
    @Synchronized
    fun entryCount(account: String): Int {
        return readableDatabase.rawQuery("SELECT count(*) FROM library WHERE account=? AND deleted=0", arrayOf(account)).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }

    /**
     * Returns null for a missing row, a tombstone, or a payload that fails to parse.
     */
    @Synchronized
    fun entry(account: String, id: String): LibraryEntry? {
        return readableDatabase.rawQuery("SELECT payload,revision FROM library WHERE account=? AND id=? AND deleted=0", arrayOf(account, id)).use { cursor ->
            if (cursor.moveToFirst()) runCatching { LibraryEntry.fromJson(JSONObject(cursor.getString(0)), cursor.getLong(1)) }.getOrNull() else null
        }
    }

    /**
     * Inserts or fully replaces the library row for entry.manga.id. Any write revives a tombstone
     * by setting deleted=0 and removes the title from removed_library. Callers run it inside their
     * own transaction when several steps must commit together.
     */
    private fun writeEntry(account: String, entry: LibraryEntry, dirty: Boolean = true) {
        // The lookup includes tombstones, so the revision already acknowledged for a deleted row
        // is kept too.
        val storedRevision = readableDatabase.rawQuery("SELECT revision FROM library WHERE account=? AND id=?", arrayOf(account, entry.manga.id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
        writableDatabase.insertWithOnConflict("library", null, ContentValues().apply {
            put("account", account)
            put("id", entry.manga.id)
            put("payload", entry.toJson().toString())
            // The revision never drops: a stored 7 and an entry carrying 5 store 7, so an older
            // in-memory copy cannot roll back the server revision.
            put("revision", max(entry.revision, storedRevision))
            put("dirty", if (dirty) 1 else 0)
            put("deleted", 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // The title is active again, so its removal archive entry is dropped.
        writableDatabase.delete("removed_library", "account=? AND id=?", arrayOf(account, entry.manga.id))
    }

    /**
     * Single write with no enclosing transaction; changed() bumps both counters.
     */
    @Synchronized
    fun put(account: String, entry: LibraryEntry, dirty: Boolean = true) {
        writeEntry(account, entry, dirty)
        changed()
    }

    /**
     * Delegates the match to BrowserLibraryPolicy.find over every decoded active entry, so the
     * cost grows with the library size.
     */
    @Synchronized
    fun activeSourceTitle(account: String, title: MangaTitle): LibraryEntry? =
        BrowserLibraryPolicy.find(entries(account), title)

    /**
     * Adds or updates a browsed source title in one transaction and returns the saved entry. If
     * the requested id already belongs to a different title, whether active, tombstoned or
     * archived, the title is saved under a new id that none of these use.
     */
    @Synchronized
    fun addSourceTitle(account: String, title: MangaTitle, now: Long): LibraryEntry {
        val saved = writableDatabase.transaction {
        val existing = activeSourceTitle(account, title)
        // occupied looks at tombstones and the removal archive too, so a new title cannot take an
        // id whose restore or upload would collide with it.
        val occupant = occupied(this, account, title.id)
        // The requested id is kept when the title is already in the library, when no row uses the
        // id, or when the occupant has the same url according to BrowserLibraryPolicy.sameTitle.
        val requested = if (
            existing != null || occupant == null ||
            BrowserLibraryPolicy.sameTitle(occupant.manga.url, title.url)
        ) title else {
            // The id belongs to a different title, so pick a fresh unused one.
            generateSequence {
                // Each attempt passes a fresh random UUID with the url to stableId, and the first
                // id that occupied reports as free is used.
                title.copy(id = stableId("source:${title.url}:${UUID.randomUUID()}"))
            }.first { occupied(this, account, it.id) == null }
        }
        // The merged entry is written with the default dirty flag, so it is queued for upload.
        BrowserLibraryPolicy.merge(existing, requested, now).also {
            writeEntry(account, it)
        }
    }
        changed()
        return saved
    }

    /**
     * Unlike entry(), this lookup ignores the deleted flag, and when no library row matches it
     * falls back to the removal archive.
     */
    private fun occupied(database: SQLiteDatabase, account: String, id: String): LibraryEntry? =
        database.rawQuery(
            "SELECT payload,revision FROM library WHERE account=? AND id=?",
            arrayOf(account, id)
        ).use { cursor ->
            if (cursor.moveToFirst()) LibraryEntry.fromJson(JSONObject(cursor.getString(0)), cursor.getLong(1))
            else null
        } ?: recentlyRemoved(account).firstOrNull { it.entry.manga.id == id }?.entry

    /**
     * Applies transform to the stored active entry, or to initial when none is stored, and returns
     * the result or null when neither exists. It throws IllegalArgumentException if the id differs
     * from the given id before or after the transform. An update equal to the stored entry writes
     * nothing.
     */
    @Synchronized
    fun updateEntry(
        account: String,
        id: String,
        initial: LibraryEntry? = null,
        notifyChanges: Boolean = true,
        fromReader: Boolean = false,
        transform: (LibraryEntry) -> LibraryEntry
    ): LibraryEntry? {
        val changed = writableDatabase.transaction {
            val stored = entry(account, id)
            val current = stored ?: initial
            when {
                current == null -> null to false
                // An initial entry for another id is rejected before the transform runs.
                current.manga.id != id -> throw IllegalArgumentException("The library identity changed.")
                else -> {
                    val updated = transform(current)
                    when {
                        updated.manga.id != id -> throw IllegalArgumentException("A library edit cannot change the title identity.")
                        // Unchanged result: nothing is written and no notification is sent.
                        stored != null && updated == stored -> updated to false
                        else -> {
                            // Reader updates go through a pending resume choice only when the
                            // title is stored and such a choice exists.
                            val choice = if (fromReader && stored != null) readerResumeChoice(account, stored) else null
                            when {
                                // While a choice is pending, the reader's update is not written to
                                // the entry. Instead the fresh place replaces the choice's device
                                // place, unless isSamePagePosition reports it matches
                                // choice.account.
                                choice != null -> {
                                    val fresh = ReaderResumePlace.from(updated)
                                    if (fresh != null && !fresh.isSamePagePosition(choice.account))
                                        writeReaderResumeChoice(account, id, updated.manga.url, fresh)
                                    // Returning false here means no library notification, because
                                    // the entry itself did not change.
                                    updated to false
                                }
                                else -> updated.also { writeEntry(account, it) } to true
                            }
                        }
                    }
                }
            }
        }
        // Notifications run after the commit; with notifyChanges false only libraryChanges is
        // bumped, and the general changes counter stays unchanged.
        return changed.let { (updated, localChanged) ->
            if (localChanged) if (notifyChanges) changed() else libraryChangedQuietly()
            updated
        }
    }

    /**
     * Merges the archive's manga into any existing entry with LibraryBackupCodec.merge and stores
     * it with dirty=false, so importing an archive alone queues no upload. Download records are
     * written in the same transaction.
     */
    @Synchronized
    fun putImportedArchive(account: String, result: ArchiveImportResult) {
        writableDatabase.transaction {
            writeEntry(
                account,
                LibraryBackupCodec.merge(entry(account, result.manga.id), LibraryEntry(result.manga)),
                dirty = false
            )
            // Each record gets the manifest stored under its own id, if any; without one the
            // stored manifest is kept.
            result.records.forEach { record ->
                writeDownload(account, record, result.manifests[record.id])
            }
        }
        changed()
    }

    @Synchronized
    fun migrateSource(account: String, oldId: String, next: LibraryEntry, keepOriginal: Boolean = false) {
        require(oldId != next.manga.id &&
            entry(account, oldId) != null &&
            entry(account, next.manga.id) == null
        ) { "The original or target library entry changed. Choose the source again." }
        writableDatabase.transaction {
            // The new entry is written dirty so it is uploaded.
            writeEntry(account, next)
            if (!keepOriginal) {
                // Unless keepOriginal is set, the old row is archived before tombstoning, because
                // archiveActive only copies rows that are still active.
                archiveActive(account, oldId, System.currentTimeMillis())
                execSQL(
                    "UPDATE library SET dirty=1,deleted=1 WHERE account=? AND id=?",
                    arrayOf(account, oldId)
                )
            }
        }
        changed()
    }

    // Copies the active row into removed_library so it can be restored, and
    // drops any pending reader resume choice for it.
    private fun archiveActive(account: String, id: String, removedAt: Long) {
        // Only an active row is copied. An id that is already a tombstone adds nothing and keeps
        // any earlier archive entry, while an active row replaces an older archive entry for the
        // same id.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO removed_library(account,id,payload,revision,removed_at) SELECT account,id,payload,revision,? FROM library WHERE account=? AND id=? AND deleted=0",
            arrayOf<Any>(removedAt, account, id)
        )
        // A resume choice for a removed title is dropped with it.
        writableDatabase.delete("reader_resume_choices", "account=? AND id=?", arrayOf(account, id))
    }

    /**
     * Turns the row into a dirty tombstone so the removal is uploaded, keeping a restorable copy
     * in removed_library.
     */
    @Synchronized
    fun delete(account: String, id: String) {
        writableDatabase.transaction {
            // This must run before the tombstone update, since the archive copy only selects rows
            // with deleted=0.
            archiveActive(account, id, System.currentTimeMillis())
            // The tombstone stays dirty until it is synced.
            execSQL("UPDATE library SET dirty=1,deleted=1 WHERE account=? AND id=?", arrayOf(account, id))
        }
        changed()
    }

    /**
     * Lists the archived entries newest removal first, with ties ordered by id. Rows that fail to
     * parse are skipped.
     */
    @Synchronized
    fun recentlyRemoved(account: String): List<RemovedLibraryEntry> {
        return readableDatabase.rawQuery(
            "SELECT payload,revision,removed_at FROM removed_library WHERE account=? ORDER BY removed_at DESC,id",
            arrayOf(account)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    runCatching {
                        RemovedLibraryEntry(
                            LibraryEntry.fromJson(JSONObject(cursor.getString(0)), cursor.getLong(1)),
                            cursor.getLong(2)
                        )
                    }.getOrNull()?.let(::add)
                }
            }
        }
    }

    @Synchronized
    fun restoreEntry(account: String, id: String): Boolean {
        // Returns false when the id has no archived entry that can be decoded.
        val removed = recentlyRemoved(account).firstOrNull { it.entry.manga.id == id } ?: return false
        // The restored entry gets an updatedAt newer than the removed snapshot.
        val restoredAt = max(System.currentTimeMillis(), removed.entry.updatedAt.let {
            if (it == Long.MAX_VALUE) it else it + 1L
        })
        // writeEntry revives any tombstone, marks the row dirty and deletes the archive row in one
        // transaction.
        writableDatabase.transaction {
            writeEntry(account, removed.entry.copy(updatedAt = restoredAt))
        }
        changed()
        return true
    }

    /**
     * Returns how many backup entries were merged plus how many removals were imported. Every
     * backup entry is merged with LibraryBackupCodec.merge and written dirty, even when the result
     * matches the stored row, and changed() fires even when the count is 0.
     */
    @Synchronized
    fun importBackup(account: String, backup: LibraryBackup): Int {
        val changed = writableDatabase.transaction {
            var changed = 0
            // Each entry counts once, so a backup of 3 entries and 1 accepted removal returns 4.
            backup.entries.forEach { imported ->
                val current = entry(account, imported.manga.id)
                val merged = LibraryBackupCodec.merge(current, imported)
                writeEntry(account, merged)
                changed++
            }
            // Import a removal only when the title is not active and the
            // removal is newer than the locally recorded one.
            val removed = recentlyRemoved(account).associateBy { it.entry.manga.id }
            backup.removed.forEach { imported ->
                if (entry(account, imported.entry.manga.id) != null) return@forEach
                val current = removed[imported.entry.manga.id]
                // An equal timestamp keeps the local record: local 500 and imported 500 is
                // skipped. With no local record, -1 lets any non-negative removedAt through.
                if ((current?.removedAt ?: -1L) >= imported.removedAt) return@forEach
                writableDatabase.insertWithOnConflict("removed_library", null, ContentValues().apply {
                    put("account", account)
                    put("id", imported.entry.manga.id)
                    put("payload", imported.entry.toJson().toString())
                    // Imported archive rows carry revision 0.
                    put("revision", 0)
                    put("removed_at", imported.removedAt)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                changed++
            }
            changed
        }
        changed()
        return changed
    }

    /**
     * Counts tombstones as well as edited rows, because both await upload.
     */
    @Synchronized
    fun dirtyCount(account: String): Int {
        return readableDatabase.rawQuery("SELECT count(*) FROM library WHERE account=? AND dirty=1", arrayOf(account)).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }

    /**
     * Returns each dirty row as (id, payload, revision), with an added _deleted flag marking
     * tombstones. markSynced and mergeSyncConflict strip this flag again before comparing with the
     * stored payload.
     */
    @Synchronized
    fun dirty(account: String): List<Triple<String, JSONObject, Long>> {
        return readableDatabase.rawQuery("SELECT id,payload,revision,deleted FROM library WHERE account=? AND dirty=1", arrayOf(account)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), JSONObject(cursor.getString(1)).put("_deleted", cursor.getInt(3) == 1), cursor.getLong(2))) }
        }
    }

    /**
     * Queues a clean, active row for upload when LibrarySyncPayload.needsSummarySync reports its
     * payload differs from the remote one, and only if its revision equals remoteRevision. Returns
     * true when the row was queued.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun queueLatestChapterSync(
        account: String,
        id: String,
        remoteRevision: Long,
        remotePayload: JSONObject
    ): Boolean {
        val changed = writableDatabase.transaction {
            val current = syncRow(this, account, id)
            if (current == null || current.dirty || current.deleted ||
                current.revision != remoteRevision ||
                !LibrarySyncPayload.needsSummarySync(JSONObject(current.payload), remotePayload)
            ) return@transaction false
            // The revision predicate prevents marking an edited or obsolete row dirty.
            execSQL(
                "UPDATE library SET dirty=1 WHERE account=? AND id=? AND revision=? AND dirty=0 AND deleted=0",
                arrayOf<Any>(account, id, remoteRevision)
            )
            // The checks above ran under the same lock and transaction, so the guarded UPDATE
            // matches the row that was checked.
            true
        }
        if (changed) changed()
        return changed
    }

    // Store the server revision; the row stays dirty unless its payload and
    // deleted flag still match what was sent.
    @Synchronized
    @Throws(JSONException::class)
    fun markSynced(account: String, id: String, revision: Long, sentPayload: JSONObject) {
        // Non-positive revisions are ignored. A matching row whose stored revision is higher than
        // the reported one is left untouched. changed() still fires when no row matched.
        if (revision <= 0L) return
        // The payload is compared as a string. The sent JSON is copied, stripped of _deleted and
        // serialized, so an edit made after sending leaves the row dirty while its revision still
        // advances.
        writableDatabase.execSQL(
            "UPDATE library SET revision=?,dirty=CASE WHEN payload=? AND deleted=? THEN 0 ELSE 1 END WHERE account=? AND id=? AND revision<=?",
            arrayOf<Any>(
                revision,
                JSONObject(sentPayload.toString()).apply { remove("_deleted") }.toString(),
                if (sentPayload.optBoolean("_deleted")) 1 else 0,
                account,
                id,
                revision
            )
        )
        changed()
    }

    /**
     * A raw library row, including tombstones, for sync decisions that must see the dirty and
     * deleted flags.
     */
    private data class SyncRow(val payload: String, val revision: Long, val dirty: Boolean, val deleted: Boolean)

    /**
     * Reads the row whatever its deleted flag; this uses the passed database, the one the caller's
     * transaction runs on.
     */
    private fun syncRow(db: SQLiteDatabase, account: String, id: String): SyncRow? =
        db.rawQuery(
            "SELECT payload,revision,dirty,deleted FROM library WHERE account=? AND id=?",
            arrayOf(account, id)
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else SyncRow(
                cursor.getString(0),
                cursor.getLong(1),
                cursor.getInt(2) == 1,
                cursor.getInt(3) == 1
            )
        }

    /**
     * Returns the pending choice between the entry's saved place and a device place stored for the
     * same id and url. It returns null when the entry has no place, no choice is stored, the
     * device JSON fails to parse, or both places match under isSamePagePosition.
     */
    @Synchronized
    internal fun readerResumeChoice(account: String, entry: LibraryEntry): ReaderResumeChoice? {
        val saved = ReaderResumePlace.from(entry) ?: return null
        val device = readableDatabase.rawQuery(
            "SELECT device FROM reader_resume_choices WHERE account=? AND id=? AND source=?",
            arrayOf(account, entry.manga.id, entry.manga.url)
        ).use { cursor ->
            if (cursor.moveToFirst()) runCatching { ReaderResumePlace.fromJson(JSONObject(cursor.getString(0))) }.getOrNull()
            else null
        } ?: return null
        return ReaderResumeChoice(entry.manga.id, entry.manga.title, entry.manga.url, device, saved)
            .takeUnless { device.isSamePagePosition(saved) }
    }

    /**
     * Replaces any earlier choice for this title and ties it to source, the url in use when it was
     * written.
     */
    private fun writeReaderResumeChoice(
        account: String,
        id: String,
        source: String,
        device: ReaderResumePlace
    ) {
        writableDatabase.insertWithOnConflict("reader_resume_choices", null, ContentValues().apply {
            put("account", account)
            put("id", id)
            put("source", source)
            put("device", device.toJson())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Applies the user's answer to a pending resume choice. It returns false without writing when
     * the title is gone or the stored choice no longer equals the one that was shown.
     */
    @Synchronized
    internal fun resolveReaderResume(account: String, expected: ReaderResumeChoice, useDevice: Boolean): Boolean {
        val changed = writableDatabase.transaction {
            val current = entry(account, expected.titleId) ?: return@transaction false
            // Apply only while the stored choice still matches the one shown.
            if (readerResumeChoice(account, current) != expected) return@transaction false
            // Choosing the device place copies it into the entry and writes it dirty; otherwise
            // the entry keeps its saved place.
            if (useDevice) {
                val selected = expected.device
                val updated = current.copy(
                    resumeChapterId = selected.chapterId,
                    resumeChapterUrl = selected.chapterUrl,
                    resumeChapterTitle = selected.chapterTitle,
                    page = selected.page,
                    offset = selected.offset,
                    updatedAt = max(System.currentTimeMillis(), current.updatedAt)
                )
                writeEntry(account, updated)
            }
            // The choice is consumed either way.
            delete("reader_resume_choices", "account=? AND id=?", arrayOf(account, expected.titleId))
            true
        }
        if (changed) changed()
        return changed
    }

    // A dirty local row is left as is, so its pending edit is not overwritten.
    @Synchronized
    @Throws(JSONException::class)
    fun applyRemoteSync(account: String, id: String, incoming: LibraryEntry): Boolean {
        val changed = writableDatabase.transaction {
            val current = syncRow(this, account, id)
            if (incoming.revision <= 0L) return@transaction false
            if (current != null) {
                if (current.dirty || incoming.revision < current.revision) return@transaction false
                if (current.deleted && incoming.revision <= current.revision) return@transaction false
            }
            val local = current?.takeIf { !it.deleted }?.let {
                LibraryEntry.fromJson(JSONObject(it.payload), it.revision)
            }
            // The row's id wins over whatever id the server payload carries.
            val remote = incoming.copy(manga = incoming.manga.copy(id = id))
            // Server fields win, except for the local chapter list, a fallback cover, and a status
            // kept only when the url matches. The two policies may then restore local read and
            // release times.
            val reconciled = remote
                .copy(
                    manga = remote.manga.copy(
                        coverUrl = remote.manga.coverUrl.ifBlank { local?.manga?.coverUrl.orEmpty() },
                        chapters = local?.manga?.chapters.orEmpty(),
                        seriesStatus = remote.manga.seriesStatus
                            ?: local?.manga?.takeIf { it.url == remote.manga.url }?.seriesStatus
                    )
                )
                .let { ReadingHistoryPolicy.preserveReadTime(it, local) }
                .let { LibraryReleasePolicy.preserveReleaseTime(it, local) }
            // If reconciliation keeps a local value that differs from the remote one, the row is
            // written dirty so that value is uploaded back.
            val needsImmediateSync = reconciled.lastReadAt > remote.lastReadAt ||
                reconciled.lastReleaseAt > remote.lastReleaseAt ||
                reconciled.highestKnownChapterNumber != remote.highestKnownChapterNumber ||
                reconciled.chapterStates != remote.chapterStates ||
                reconciled.latestChapter != remote.latestChapter
            // A response that is already applied is not written again.
            val unchanged = current?.let {
                LibraryPublicationPolicy.remoteUnchanged(
                    it.payload,
                    it.revision,
                    it.dirty,
                    it.deleted,
                    reconciled.toJson().toString(),
                    incoming.revision,
                    needsImmediateSync
                )
            } ?: false
            // The write happens only when remoteUnchanged reports a difference; the return value
            // reports whether a write happened.
            if (!unchanged) writeEntry(account, reconciled, dirty = needsImmediateSync)
            !unchanged
        }
        if (changed) changed()
        return changed
    }

    // Merges a newer remote version into the dirty local row that was sent;
    // a null incoming entry means the remote side deleted it.
    @Synchronized
    @Throws(JSONException::class)
    fun mergeSyncConflict(
        account: String,
        id: String,
        expectedPayload: JSONObject,
        expectedRevision: Long,
        incoming: LibraryEntry?,
        remoteRevision: Long
    ): Boolean {
        val changed = writableDatabase.transaction {
            val current = syncRow(this, account, id)
            val expected = JSONObject(expectedPayload.toString()).apply { remove("_deleted") }.toString()
            // Apply only to the exact dirty snapshot which produced this
            // conflict. Any newer local edit is left dirty for another attempt.
            if (current == null || !current.dirty || current.revision != expectedRevision ||
                current.payload != expected || current.deleted != expectedPayload.optBoolean("_deleted") ||
                remoteRevision <= current.revision
            ) return@transaction false
            // A remote deletion archives the local row and leaves a clean tombstone at the remote
            // revision.
            if (incoming == null) {
                archiveActive(account, id, System.currentTimeMillis())
                execSQL(
                    "UPDATE library SET deleted=1,dirty=0,revision=? WHERE account=? AND id=?",
                    arrayOf<Any>(remoteRevision, account, id)
                )
            } else {
                val local = LibraryEntry.fromJson(JSONObject(current.payload), current.revision)
                // The remote revision is attached so writeEntry stores it, unless the stored
                // revision is higher.
                val remote = incoming.copy(manga = incoming.manga.copy(id = id), revision = remoteRevision)
                // For an active row on the same url, a local reading place that differs from the
                // remote one becomes a pending resume choice instead of being lost.
                if (!current.deleted && local.manga.url == remote.manga.url) {
                    val resume = readerResumeChoice(account, local)?.device ?: ReaderResumePlace.from(local)
                    val remotePlace = ReaderResumePlace.from(remote)
                    if (resume != null && remotePlace != null && !resume.isSamePagePosition(remotePlace))
                        writeReaderResumeChoice(account, id, remote.manga.url, resume)
                }
                // Bookmarks are the remote ones plus the local ones plus a saved entry for the
                // local place in the form saved:chapter:page:offset, with blanks and duplicates
                // removed. A local tombstone keeps only the remote bookmarks.
                val merged = remote.copy(
                    manga = remote.manga.copy(
                        coverUrl = remote.manga.coverUrl.ifBlank { local.manga.coverUrl },
                        chapters = local.manga.chapters,
                        seriesStatus = remote.manga.seriesStatus
                            ?: local.manga.takeIf { it.url == remote.manga.url }?.seriesStatus
                    ),
                    pageBookmarks = if (current.deleted) remote.pageBookmarks
                    else ((remote.pageBookmarks + local.pageBookmarks +
                        "saved:${local.resumeChapterId}:${local.page}:${local.offset}")
                        .filter(String::isNotBlank).distinct())
                )
                    .let { ReadingHistoryPolicy.preserveReadTime(it, local) }
                    .let { LibraryReleasePolicy.preserveReleaseTime(it, local) }
                // The merge of a live local edit is written dirty so it is uploaded again; a
                // revived tombstone is stored clean.
                writeEntry(account, merged, dirty = !current.deleted)
            }
            true
        }
        if (changed) changed()
        return changed
    }

    /**
     * A missing row reports false.
     */
    @Synchronized
    fun isDirty(account: String, id: String): Boolean {
        return readableDatabase.rawQuery("SELECT dirty FROM library WHERE account=? AND id=?", arrayOf(account, id)).use { cursor ->
            cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    }

    /**
     * Applies a server deletion only when the revision is positive, the row exists, it has no
     * pending local edit, and the revision is newer than the stored one.
     */
    @Synchronized
    fun applyTombstone(account: String, id: String, revision: Long) {
        if (revision <= 0L) return
        val changed = writableDatabase.transaction {
            val current = syncRow(this, account, id) ?: return@transaction false
            // A cloud tombstone must not overwrite a local row carrying an
            // unfinished mutation.
            if (current.dirty || revision <= current.revision) return@transaction false
            // The row is archived first so it can still be restored after the tombstone is
            // written.
            archiveActive(account, id, System.currentTimeMillis())
            execSQL("UPDATE library SET deleted=1,dirty=0,revision=? WHERE account=? AND id=?", arrayOf<Any>(revision, account, id))
            true
        }
        if (changed) changed()
    }

    /**
     * Lists the account's downloads newest insertion first, skipping payloads that fail to parse.
     */
    @Synchronized
    fun downloads(account: String): List<DownloadRecord> {
        return readableDatabase.rawQuery("SELECT payload FROM downloads WHERE account=? ORDER BY rowid DESC", arrayOf(account)).use { cursor ->
            buildList { while (cursor.moveToNext()) runCatching { add(DownloadRecord.fromJson(JSONObject(cursor.getString(0)))) } }
        }
    }

    /**
     * Returns null for a missing row or an unparsable payload.
     */
    @Synchronized
    fun download(account: String, id: String): DownloadRecord? {
        return readableDatabase.rawQuery("SELECT payload FROM downloads WHERE account=? AND id=?", arrayOf(account, id)).use { cursor ->
            if (cursor.moveToFirst()) runCatching { DownloadRecord.fromJson(JSONObject(cursor.getString(0))) }.getOrNull() else null
        }
    }

    /**
     * Inserts or replaces a download row. A given manifest is copied before its chapters key is
     * removed, so the caller's object is not modified.
     */
    private fun writeDownload(
        account: String,
        record: DownloadRecord,
        manifest: JSONObject? = null
    ) {
        // A given manifest is stored without its chapter list; without one the
        // stored manifest is kept.
        val manifestJson = if (manifest != null) JSONObject(manifest.toString()).apply { remove("chapters") }
            else manifest(account, record.id) ?: JSONObject()
        writableDatabase.insertWithOnConflict("downloads", null, ContentValues().apply {
            put("account", account)
            put("id", record.id)
            put("payload", record.toJson().toString())
            put("manifest", manifestJson.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the general counter is bumped; library observers are not woken.
     */
    @Synchronized
    fun putDownload(account: String, record: DownloadRecord, manifest: JSONObject? = null) {
        writeDownload(account, record, manifest)
        changed(library = false)
    }

    /**
     * Returns null when no download row exists. A stored manifest is parsed as is.
     */
    @Synchronized
    fun manifest(account: String, id: String): JSONObject? =
        readableDatabase.rawQuery("SELECT manifest FROM downloads WHERE account=? AND id=?", arrayOf(account, id)).use { cursor ->
            if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null
        }

    @Synchronized
    fun removeDownload(account: String, id: String) {
        // Only the general counter is bumped; library observers are not woken.
        writableDatabase.delete("downloads", "account=? AND id=?", arrayOf(account, id)); changed(library = false)
    }

    /**
     * Deletes downloads and batches by id in one transaction, after removing duplicate ids. Chunks
     * of 350 ids plus the account keep each statement at 351 bound values, below SQLite's
     * long-standing 999 host-parameter default. Empty lists delete nothing, yet changed still
     * fires.
     */
    @Synchronized
    fun removeDownloads(account: String, ids: List<String>, batchIds: List<String>) {
        writableDatabase.transaction {
            ids.distinct().chunked(350).forEach { chunk ->
                if (chunk.isNotEmpty()) delete(
                    "downloads",
                    "account=? AND id IN (${chunk.joinToString(",") { "?" }})",
                    (listOf(account) + chunk).toTypedArray()
                )
            }
            batchIds.distinct().chunked(350).forEach { chunk ->
                if (chunk.isNotEmpty()) delete(
                    "download_batches",
                    "account=? AND id IN (${chunk.joinToString(",") { "?" }})",
                    (listOf(account) + chunk).toTypedArray()
                )
            }
        }
        changed(library = false)
    }

    // Marks the rows paused with a removal message before their files are removed.
    @Synchronized
    fun markDownloadsForRemoval(account: String, records: List<DownloadRecord>) {
        writableDatabase.transaction {
            // Records without a stored row are skipped; writeDownload keeps each stored manifest.
            records.forEach { record ->
                download(account, record.id)?.let {
                    writeDownload(
                        account,
                        it.copy(
                            state = "paused",
                            error = "Download removal started. Delete again or retry if interrupted."
                        )
                    )
                }
            }
        }
        changed(library = false)
    }

    // Remove every account-scoped row.
    @Synchronized
    fun clearAccount(account: String) {
        // All five tables are cleared in one transaction, so an interrupted clear leaves the
        // account unchanged.
        writableDatabase.transaction {
            listOf(
                "library",
                "downloads",
                "download_batches",
                "removed_library",
                "reader_resume_choices"
            ).forEach { table -> delete(table, "account=?", arrayOf(account)) }
        }
        changed()
    }

    /**
     * Lists the account's batches newest insertion first, skipping payloads that fail to parse.
     */
    @Synchronized
    fun batches(account: String): List<DownloadBatch> {
        return readableDatabase.rawQuery("SELECT payload FROM download_batches WHERE account=? ORDER BY rowid DESC", arrayOf(account)).use { cursor ->
            buildList { while (cursor.moveToNext()) runCatching { add(DownloadBatch.fromJson(JSONObject(cursor.getString(0)))) } }
        }
    }

    /**
     * Returns null for a missing batch or an unparsable payload.
     */
    @Synchronized
    fun batch(account: String, id: String): DownloadBatch? =
        readableDatabase.rawQuery("SELECT payload FROM download_batches WHERE account=? AND id=?", arrayOf(account, id)).use { cursor ->
            if (cursor.moveToFirst()) runCatching { DownloadBatch.fromJson(JSONObject(cursor.getString(0))) }.getOrNull() else null
        }

    /**
     * Inserts or replaces the batch row for batch.id.
     */
    private fun writeBatch(account: String, batch: DownloadBatch) {
        writableDatabase.insertWithOnConflict("download_batches", null, ContentValues().apply {
            put("account", account)
            put("id", batch.id)
            put("payload", batch.toJson().toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun putBatch(account: String, batch: DownloadBatch) {
        writeBatch(account, batch); changed(library = false)
    }

    /**
     * Returns the records in the order of ids, dropping ids with no parsable row. Duplicates
     * repeat: ids [b,a,b] give [b,a,b] when both exist. Lookups use chunks of 350 to stay within
     * SQLite's parameter limit.
     */
    @Synchronized
    fun downloadsForIds(account: String, ids: List<String>): List<DownloadRecord> {
        val byId = mutableMapOf<String, DownloadRecord>()
        ids.distinct().chunked(350).forEach { chunk ->
            if (chunk.isEmpty()) return@forEach
            readableDatabase.rawQuery(
                "SELECT payload FROM downloads WHERE account=? AND id IN (${chunk.joinToString(",") { "?" }})",
                (listOf(account) + chunk).toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) runCatching { DownloadRecord.fromJson(JSONObject(cursor.getString(0))) }.getOrNull()?.let { byId[it.id] = it }
            }
        }
        return ids.mapNotNull(byId::get)
    }

    /**
     * Queues every unlocked chapter that has no valid finished download into one batch per title,
     * and returns null when nothing is missing. Chapters are resolved through
     * MHubCatalogAliasPolicy, deduplicated by id, and sorted by number with unnumbered chapters
     * last, then by title.
     */
    @Synchronized
    fun enqueueBatch(account: String, manga: MangaTitle, chapters: List<MangaChapter>): DownloadBatch? {
        val selected = chapters.map { MHubCatalogAliasPolicy.resolved(it, manga) }
            .filterNot { it.locked }
            .distinctBy { it.id }
            .sortedWith(compareBy({ it.number ?: Double.MAX_VALUE }, { it.title }))
        val records = downloads(account).associateBy { it.id }
        // Chapter ids already complete for this title, after alias resolution.
        val completeForTitle = records.values
            .filter { it.mangaId == manga.id && it.validComplete() }
            .map { MHubCatalogAliasPolicy.resolved(it.chapter, manga).id }
            .toSet()
        // A chapter is missing unless a complete record for this title resolves to its id, or its
        // own record is complete and all its page files still exist.
        val missing = selected.filter { chapter ->
            val existing = records[stableId("${manga.id}:${chapter.id}")]
            chapter.id !in completeForTitle && (existing == null || !existing.validComplete())
        }
        if (missing.isEmpty()) return null
        val existing = batches(account).firstOrNull {
            it.mangaId == manga.id && it.state != "complete"
        }
        // A queued or running batch with live work is returned as is, without the new chapters;
        // only a stopped batch or a new one takes them.
        if (existing?.state in setOf("queued", "running") && DownloadService.hasLiveWork(account)) return existing
        // The first unfinished batch for this title is reused, keeping its id and createdAt.
        val id = existing?.id ?: UUID.randomUUID().toString()
        // Earlier ids keep their positions and new ones follow. queueOrder is the position in this
        // list.
        val ids = ((existing?.downloadIds ?: emptyList()) + missing
            .map { stableId("${manga.id}:${it.id}") }).distinct()
        // Whatever its previous state, the merged batch is stored as queued.
        val merged = DownloadBatch(
            id = id,
            mangaId = manga.id,
            mangaTitle = manga.title,
            downloadIds = ids,
            state = "queued",
            createdAt = existing?.createdAt ?: System.currentTimeMillis()
        )
        // Maps each download id to its list position. For existing [a,b] and missing [b,c], ids
        // are [a,b,c] and queueOrder is a=0, b=1, c=2.
        val order = ids.withIndex().associate { it.value to it.index }
        writableDatabase.transaction {
            missing.forEach { chapter ->
                val downloadId = stableId("${manga.id}:${chapter.id}")
                // A reused record keeps its other fields, such as saved pages, and only takes the
                // new chapter, state, batch and order.
                val current = records[downloadId]?.let { record ->
                    record.copy(
                        chapter = chapter,
                        // A transfer already downloading keeps running.
                        state = if (record.state == "downloading") "downloading" else "queued",
                        error = "",
                        batchId = id,
                        queueOrder = order.getValue(downloadId)
                    )
                } ?: DownloadRecord(
                    id = downloadId,
                    mangaId = manga.id,
                    mangaTitle = manga.title,
                    chapter = chapter,
                    state = "queued",
                    batchId = id,
                    queueOrder = order.getValue(downloadId)
                )
                // No manifest is passed, so any stored manifest is kept.
                writeDownload(account, current)
            }
            // The batch row is written in the same transaction as its records.
            writeBatch(account, merged)
        }
        changed(library = false)
        return merged
    }

    /**
     * Pauses a batch and every record in it not marked complete, giving each the same reason. An
     * unknown batch id returns without any write or notification.
     */
    @Synchronized
    fun pauseBatchRecords(
        account: String,
        id: String,
        reason: String = "Paused. Resume when ready."
    ) {
        val target = batch(account, id) ?: return
        writableDatabase.transaction {
            writeBatch(account, target.copy(state = "paused", error = reason))
            downloadsForIds(account, target.downloadIds).filterNot { it.state == "complete" }
                .forEach { writeDownload(account, it.copy(state = "paused", error = reason)) }
        }
        changed(library = false)
    }

    @Synchronized
    fun resumeBatchRecords(account: String, id: String): DownloadBatch? {
        // Returns null for an unknown batch id.
        val target = batch(account, id) ?: return null
        writableDatabase.transaction {
            // Unlike pause, this checks page files: a record marked complete whose files are gone
            // is queued again.
            downloadsForIds(account, target.downloadIds).filterNot { it.validComplete() }
                .forEach { writeDownload(account, it.copy(state = "queued", error = "", batchId = id)) }
            // nextBatch restarts at zero, so every group is checked again.
            writeBatch(account, target.copy(state = "queued", nextBatch = 0, error = ""))
        }
        changed(library = false)
        // The batch is read again after the commit, so callers get the stored state.
        return batch(account, id)
    }

    /**
     * A record counts as complete only if its state is complete, it lists pages, and every listed
     * path is an existing file.
     */
    private fun DownloadRecord.validComplete(): Boolean =
        state == "complete" && localPages.isNotEmpty() && localPages.all { File(it).isFile }

    /**
     * When DownloadService reports no live work for the account, queued and downloading records
     * and queued and running batches are marked paused with an interruption message.
     */
    @Synchronized
    fun recoverDownloads(account: String) {
        if (DownloadService.hasLiveWork(account)) return
        writableDatabase.transaction {
            downloads(account).filter { it.state == "downloading" || it.state == "queued" }
                .forEach { writeDownload(account, it.copy(state = "paused", error = "Interrupted. Retry or resume to continue saved pages.")) }
            batches(account).filter { it.state == "running" || it.state == "queued" }
                .forEach { writeBatch(account, it.copy(state = "paused", error = "Interrupted. Resume to continue this queue.")) }
        }
        changed(library = false)
    }

    /**
     * The counters live in the companion, so they are shared by every LocalStore instance. Each
     * bump gives a new value, which StateFlow collectors observe, though rapid bumps may reach
     * them as one.
     */
    companion object {
        val changes = MutableStateFlow(0L)
        val libraryChanges = MutableStateFlow(0L)

        /**
         * The companion lock makes each read-then-increment atomic with respect to the other
         * counter methods.
         */
        @Synchronized
        fun changed() {
            // A library change always counts as a general change too.
            libraryChanges.value += 1
            changes.value += 1
        }

        @Synchronized
        fun changed(library: Boolean) {
            // library=false signals download or batch changes without waking library observers.
            if (library) libraryChanges.value += 1
            changes.value += 1
        }

        // Publishes a library change without bumping the general change counter.
        @Synchronized
        private fun libraryChangedQuietly() {
            // Used by updateEntry when notifyChanges is false.
            libraryChanges.value += 1
        }
    }
}
