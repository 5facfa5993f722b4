package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

/**
 * Library rows as the account service answers them: live entries carrying their revision, removed
 * titles as id to revision and, after a push, the revision given to each row it took.
 */
data class AccountLibraryPayload(
    val entries: List<LibraryEntry>,
    val tombstones: Map<String, Long>,
    val applied: Map<String, Long> = emptyMap(),
)

/**
 * The account service's half of the per-row library sync. Every row there has a revision; a push
 * names the revision each local row was based on, and the service takes a row only while that is
 * still its revision, otherwise it answers with its own copy so the row can be merged and sent again.
 */
internal object AccountLibrarySync {
    private const val PAGE = 200

    // GET /library?after=&limit=: rows with a revision above after, in revision order.
    suspend fun pull(session: AccountSessionSnapshot): AccountLibraryPayload {
        val entries = mutableListOf<LibraryEntry>()
        val tombstones = mutableMapOf<String, Long>()
        var after = 0L
        do {
            val page = ApiClient().call(session.endpoint, "/library?after=$after&limit=$PAGE", token = session.token, noStore = true)
            val rows = page.optJSONArray("rows") ?: JSONArray()
            read(rows, entries, tombstones)
            after = rows.objects().maxOfOrNull { it.optLong("revision") } ?: after
        } while (page.optBoolean("more") && rows.length() > 0)
        return AccountLibraryPayload(entries, tombstones)
    }

    // POST /library with the rows of LocalStore.dirty: (id, stored payload with "_deleted", revision).
    suspend fun push(session: AccountSessionSnapshot, rows: List<Triple<String, JSONObject, Long>>): AccountLibraryPayload {
        val body = JSONObject().put("rows", JSONArray(rows.map { (id, payload, revision) ->
            val deleted = payload.optBoolean("_deleted")
            JSONObject().put("id", id).put("baseRevision", revision).put("deleted", deleted)
                .apply { if (!deleted) put("payload", LibrarySyncPayload.prepare(payload)) }
        }))
        val response = ApiClient().call(session.endpoint, "/library", "POST", body, session.token, noStore = true)
        val answered = response.optJSONArray("rows") ?: JSONArray()
        val entries = mutableListOf<LibraryEntry>()
        val tombstones = mutableMapOf<String, Long>()
        read(JSONArray(answered.objects().filter { it.optString("status") == "conflict" }), entries, tombstones)
        val applied = answered.objects().filter { it.optString("status") == "applied" }
            .associate { it.optString("id") to it.optLong("revision") }
        return AccountLibraryPayload(entries, tombstones, applied)
    }

    // A row the app cannot read is left out rather than failing the sync.
    private fun read(rows: JSONArray, entries: MutableList<LibraryEntry>, tombstones: MutableMap<String, Long>) {
        rows.objects().forEach { row ->
            val id = row.optString("id").takeIf { it.isNotBlank() } ?: return@forEach
            val revision = row.optLong("revision").takeIf { it > 0L } ?: return@forEach
            if (row.optBoolean("deleted")) tombstones[id] = revision
            else runCatching { LibraryEntry.fromJson(row.getJSONObject("payload"), revision) }.getOrNull()
                ?.let { entries += it.copy(manga = it.manga.copy(id = id)) }
        }
    }
}
