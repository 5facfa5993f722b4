/*
 * Stores support reports per owner in one SQLite table, each row keyed by owner and client ID and
 * holding the report as a JSON payload. saveDraft and queue build reports through
 * SupportReportPolicy and write them with save, which enforces a per-owner cap and bumps the
 * shared changes counter. update moves stored reports between delivery states, and queued returns
 * the ones for one endpoint that still need uploading, oldest first. Every public method is
 * synchronized on the store, so each read-then-write check runs under one lock.
 */
package com.evtalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.util.UUID

class SupportReportStore(context: Context) : SQLiteOpenHelper(context.applicationContext, "evtalio-support.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE reports(owner TEXT NOT NULL,client_id TEXT NOT NULL,payload TEXT NOT NULL,created_at INTEGER NOT NULL,PRIMARY KEY(owner,client_id))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    @Synchronized
    fun list(owner: String): List<SupportReport> = readableDatabase.rawQuery(
        "SELECT payload FROM reports WHERE owner=? ORDER BY created_at DESC,client_id",
        arrayOf(owner),
    ).use { cursor ->
        buildList {
            // Rows whose payload fails to parse are skipped rather than failing the whole list.
            while (cursor.moveToNext()) runCatching {
                add(SupportReport.fromJson(JSONObject(cursor.getString(0))))
            }
        }
    }

    @Synchronized
    fun saveDraft(
        owner: String,
        apiBase: String,
        category: String,
        message: String,
        details: SupportReportContext = SupportReportContext(),
        clientId: String = UUID.randomUUID().toString(),
    ): SupportReport {
        // Only a report already past the draft state blocks this, so an existing draft with the
        // same ID is overwritten in place.
        if (list(owner).any { it.clientId == clientId && it.state != "draft" }) {
            throw IllegalArgumentException("A submitted report cannot become a draft.")
        }
        val report = SupportReportPolicy.create(owner, apiBase, category, message, details, draft = true, clientId = clientId)
        save(report)
        return report
    }

    @Synchronized
    fun queue(
        owner: String,
        apiBase: String,
        category: String,
        message: String,
        details: SupportReportContext = SupportReportContext(),
        clientId: String = UUID.randomUUID().toString(),
    ): SupportReport {
        val report = SupportReportPolicy.create(owner, apiBase, category, message, details, clientId = clientId)
        // Queueing the same client ID again returns the stored report if its content is unchanged.
        list(owner).firstOrNull { it.clientId == clientId && it.state != "draft" }?.let {
            // Payloads are compared as serialized JSON text, so any field difference, including
            // key order, counts as different content.
            require(it.endpoint == report.endpoint && it.payload().toString() == report.payload().toString()) {
                "This report ID already belongs to different content."
            }
            return it
        }
        save(report)
        return report
    }

    @Synchronized
    fun queued(owner: String, apiBase: String): List<SupportReport> {
        val endpoint = SupportReportPolicy.endpoint(apiBase)
        return list(owner).filter {
            // Reports needing sign-in stay in this list so they are retried with queued ones.
            it.endpoint == endpoint && it.state in setOf("queued", "needs_sign_in")
        }.sortedBy { it.createdAt }
    }

    @Synchronized
    fun update(owner: String, clientId: String, state: String, receivedAt: Long = 0L, lastError: String = "") {
        require(state in setOf("queued", "sent", "needs_sign_in", "needs_attention"))
        val current = list(owner).firstOrNull { it.clientId == clientId }
        // Sent and draft reports keep their state.
        if (current == null || current.state == "sent" || current.state == "draft") return
        // A missing client ID is ignored silently, not reported as an error.
        save(current.copy(
            state = state,
            receivedAt = receivedAt,
            lastError = SupportReportPolicy.redact(lastError).take(500),
        ))
    }

    @Synchronized
    fun clearOwner(owner: String) {
        // Observers are notified only when at least one row was actually deleted.
        if (writableDatabase.delete("reports", "owner=?", arrayOf(owner)) > 0)
            changes.update { it + 1 }
    }

    @Synchronized
    private fun save(value: SupportReport) {
        val database = writableDatabase
        val exists = database.rawQuery(
            "SELECT count(*) FROM reports WHERE owner=? AND client_id=?",
            arrayOf(value.owner, value.clientId),
        ).use { it.moveToFirst() && it.getInt(0) > 0 }
        // New reports are refused once the owner's history holds MAX_REPORTS.
        require(exists || list(value.owner).size < MAX_REPORTS) {
            "Your report history is full. Keep this note and contact support when the service is available."
        }
        val values = ContentValues().apply {
            put("owner", value.owner)
            put("client_id", value.clientId)
            put("payload", value.toJson().toString())
            put("created_at", value.createdAt)
        }
        // CONFLICT_REPLACE overwrites the row with the same owner and client ID, and a result of
        // -1 means the insert failed.
        check(database.insertWithOnConflict(
            "reports",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        ) >= 0L) { "Could not save this report on the device." }
        changes.update { it + 1 }
    }

    companion object {
        private const val MAX_REPORTS = 200
        /**
         * Being in the companion object, the counter is shared by every store instance and
         * increments on each write.
         */
        val changes = MutableStateFlow(0L)
    }
}
