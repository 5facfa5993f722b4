/*
 * Stores release alert state per owner and manga in SQLite: a high-water chapter number, at most
 * one pending alert per manga, and a log of posted chapters. observe passes freshly fetched
 * chapters through ReleaseAlertPolicy, which can raise the stored mark and queue an alert. Callers
 * then read pending events, mark them attempted, and call posted once an alert is shown; delivered
 * checks the log so a chapter is not posted twice. Rows whose source URL changed are seeded again,
 * and prune drops rows for manga that are no longer listed. Every public method is synchronized on
 * the instance, so seed can run inside observe's open transaction.
 */
package com.evtalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * At schema version 2, databases created at version 1 gain the deliveries table through onUpgrade,
 * while fresh installs create both tables in onCreate.
 */
class ReleaseAlertLedger(context: Context) : SQLiteOpenHelper(context, "release-alerts.db", null, 2) {
  override fun onCreate(db: SQLiteDatabase) {
    // A NULL pending_number is the only marker of "no pending alert", because every pending query
    // filters on it; the other pending columns default to empty strings or zero.
    db.execSQL("""CREATE TABLE release_alerts (
        owner TEXT NOT NULL, manga_id TEXT NOT NULL, source_url TEXT NOT NULL, high_water REAL,
        pending_number REAL, manga_title TEXT NOT NULL DEFAULT '', chapter_id TEXT NOT NULL DEFAULT '',
        chapter_url TEXT NOT NULL DEFAULT '', observed_at INTEGER NOT NULL DEFAULT 0,
        attempted INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(owner,manga_id))""")
    deliveries(db)
  }

  /**
   * IF NOT EXISTS lets this one statement serve both onCreate and the upgrade path.
   */
  private fun deliveries(db: SQLiteDatabase) = db.execSQL(
    "CREATE TABLE IF NOT EXISTS release_deliveries(owner TEXT NOT NULL,manga_id TEXT NOT NULL,chapter_id TEXT NOT NULL,posted_at INTEGER NOT NULL,PRIMARY KEY(owner,manga_id,chapter_id))")

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) deliveries(db)
  }

  @Synchronized
  fun seed(owner: String, entries: List<LibraryEntry>) {
    val db = writableDatabase
    db.beginTransaction()
    try {
      entries.forEach { entry ->
        val current = state(owner, entry.manga.id)
        // An existing row with the same source URL keeps its high-water mark and any pending
        // alert; a missing row or a changed URL falls through to a full replacement.
        if (current != null && current.sourceUrl == entry.manga.url) return@forEach
        val row = ContentValues().apply {
          put("owner", owner)
          put("manga_id", entry.manga.id)
          put("source_url", entry.manga.url)
          ReleaseAlertPolicy.known(entry)?.let { put("high_water", it) }
        }
        // CONFLICT_REPLACE deletes the old row, so the pending fields go back to their defaults,
        // and high_water is NULL unless known() supplied a value.
        db.insertWithOnConflict("release_alerts", null, row, SQLiteDatabase.CONFLICT_REPLACE)
      }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  private fun state(owner: String, id: String): State? = readableDatabase.rawQuery(
    "SELECT source_url,high_water FROM release_alerts WHERE owner=? AND manga_id=?", arrayOf(owner, id)).use {
    if (it.moveToFirst()) State(it.getString(0), if (it.isNull(1)) null else it.getDouble(1)) else null
  }

  @Synchronized
  fun observe(owner: String, entry: LibraryEntry, chapters: List<MangaChapter>, now: Long, queueNotification: Boolean = true): ReleaseAlertEvent? {
    val db = writableDatabase
    db.beginTransaction()
    try {
      // A row stored under a different source URL counts as absent, so a re-pointed manga is
      // seeded afresh instead of being compared against the old source's numbers.
      val current = state(owner, entry.manga.id)?.takeIf { it.sourceUrl == entry.manga.url }
      if (current == null) seed(owner, listOf(entry))
      val rejected = LibraryReleasePolicy.rejectedBaselines(entry)
      // A stored mark equal to a rejected baseline is discarded; for example, a stored 120.0 that
      // is rejected for this entry leaves priorHighWater null.
      val priorHighWater = current?.highWater?.takeUnless { it in rejected }
      val observedHighest = LibraryReleasePolicy.knownHighest(entry, rejected)
      val decision = ReleaseAlertPolicy.observe(priorHighWater, observedHighest, ReleaseAlertPolicy.highest(chapters))
      val values = ContentValues()
      decision.highWater?.let { values.put("high_water", it) }
      // With queueNotification false the high-water mark still advances, but any pending alert is
      // wiped.
      if (!queueNotification) {
        values.putNull("pending_number"); values.put("manga_title", ""); values.put("chapter_id", "")
        values.put("chapter_url", ""); values.put("observed_at", 0); values.put("attempted", 0)
      } else if (decision.newlyReleased) {
        // Only finite, non-negative numbers qualify; for example, numbers [-1, 3, NaN, 2.5] pick
        // chapter 3. The !! throws if no chapter qualifies.
        val chapter = chapters
          .filter { it.number != null && it.number.isFinite() && it.number >= 0 }
          .maxByOrNull { it.number!! }!!
        values.put("pending_number", chapter.number)
        values.put("manga_title", entry.manga.title.take(500))
        values.put("chapter_id", chapter.id)
        values.put("chapter_url", chapter.url.take(4096))
        values.put("observed_at", now)
        // attempted resets to 0 so the new alert starts untried, even if the previous one had been
        // attempted.
        values.put("attempted", 0)
      }
      // Skips the call when nothing changed, because SQLiteDatabase.update rejects empty
      // ContentValues.
      if (values.size() > 0) db.update("release_alerts", values, "owner=? AND manga_id=?", arrayOf(owner, entry.manga.id))
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    // Returns whatever alert is pending afterwards, which may be an earlier unposted alert when
    // this call queued nothing.
    return pending(owner, entry.manga.id)
  }

  @Synchronized
  fun pending(owner: String, id: String): ReleaseAlertEvent? = readableDatabase.rawQuery(
    "SELECT owner,manga_id,source_url,manga_title,pending_number,chapter_id,chapter_url,observed_at,attempted FROM release_alerts WHERE owner=? AND manga_id=? AND pending_number IS NOT NULL",
    arrayOf(owner, id)).use {
    if (it.moveToFirst()) event(it) else null
  }

  /**
   * Returns at most 100 alerts, oldest observation first, with manga_id breaking ties;
   * pendingCount is not capped, so it can exceed this list's size.
   */
  @Synchronized
  fun pending(owner: String): List<ReleaseAlertEvent> = readableDatabase.rawQuery(
    "SELECT owner,manga_id,source_url,manga_title,pending_number,chapter_id,chapter_url,observed_at,attempted FROM release_alerts WHERE owner=? AND pending_number IS NOT NULL ORDER BY observed_at,manga_id LIMIT 100",
    arrayOf(owner)).use { cursor -> buildList { while (cursor.moveToNext()) add(event(cursor)) } }

  @Synchronized
  fun pendingCount(owner: String): Int = readableDatabase.rawQuery(
    "SELECT count(*) FROM release_alerts WHERE owner=? AND pending_number IS NOT NULL",
    arrayOf(owner)).use { it.moveToFirst(); it.getInt(0) }

  /**
   * Column positions follow the SELECT lists of both pending queries, so reordering either query
   * breaks this mapping.
   */
  private fun event(c: Cursor) = ReleaseAlertEvent(c.getString(0), c.getString(1),
    c.getString(2), c.getString(3), c.getDouble(4), c.getString(5), c.getString(6), c.getLong(7), c.getInt(8) != 0)

  @Synchronized
  fun attempt(event: ReleaseAlertEvent) {
    // Matching on pending_number and observed_at makes this a no-op once a newer observation has
    // replaced the alert the caller read.
    writableDatabase.execSQL(
      "UPDATE release_alerts SET attempted=1 WHERE owner=? AND manga_id=? AND pending_number=? AND observed_at=?",
      arrayOf<Any>(event.owner, event.mangaId, event.number, event.observedAt))
  }

  @Synchronized
  fun posted(event: ReleaseAlertEvent) {
    // INSERT OR IGNORE keeps the first posted_at when the same chapter is posted twice.
    writableDatabase.execSQL(
      "INSERT OR IGNORE INTO release_deliveries(owner,manga_id,chapter_id,posted_at) VALUES(?,?,?,?)",
      arrayOf<Any>(event.owner, event.mangaId, event.chapterId, System.currentTimeMillis()))
    // Clears the alert only if it is still the one that was posted, so a newer alert queued in the
    // meantime survives.
    writableDatabase.execSQL(
      "UPDATE release_alerts SET pending_number=NULL,attempted=0,chapter_id='',chapter_url='',manga_title='',observed_at=0 WHERE owner=? AND manga_id=? AND pending_number=? AND observed_at=?",
      arrayOf<Any>(event.owner, event.mangaId, event.number, event.observedAt))
    // Keep only the newest 5000 delivery records per owner.
    writableDatabase.execSQL(
      "DELETE FROM release_deliveries WHERE rowid IN (SELECT rowid FROM release_deliveries WHERE owner=? ORDER BY posted_at DESC,rowid DESC LIMIT -1 OFFSET 5000)",
      arrayOf(event.owner))
  }

  @Synchronized
  fun delivered(event: ReleaseAlertEvent): Boolean = readableDatabase.rawQuery(
    "SELECT 1 FROM release_deliveries WHERE owner=? AND manga_id=? AND chapter_id=?",
    arrayOf(event.owner, event.mangaId, event.chapterId)).use { it.moveToFirst() }

  @Synchronized
  fun prune(owner: String, entries: List<LibraryEntry>): List<String> = buildList {
    val active = entries.associate { it.manga.id to it.manga.url }
    readableDatabase.rawQuery("SELECT manga_id,source_url FROM release_alerts WHERE owner=?", arrayOf(owner)).use {
      // An id missing from entries maps to null, so it never equals the stored URL and is pruned;
      // a stored (m1, urlA) is also pruned when entries list m1 with urlB.
      while (it.moveToNext()) if (active[it.getString(0)] != it.getString(1)) add(it.getString(0))
    }
    val db = writableDatabase
    db.beginTransaction()
    try {
      // Delivery records stay in place, so delivered still answers for pruned manga.
      forEach { db.delete("release_alerts", "owner=? AND manga_id=?", arrayOf(owner, it)) }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  @Synchronized
  fun clearPending(owner: String) {
    // Only the pending fields are reset; high_water stays as it is.
    writableDatabase.execSQL(
      "UPDATE release_alerts SET pending_number=NULL,attempted=0,chapter_id='',chapter_url='',manga_title='',observed_at=0 WHERE owner=?",
      arrayOf(owner))
  }

  @Synchronized
  fun clearOwner(owner: String) {
    writableDatabase.delete("release_alerts", "owner=?", arrayOf(owner))
    writableDatabase.delete("release_deliveries", "owner=?", arrayOf(owner))
  }

  private data class State(val sourceUrl: String, val highWater: Double?)
}
