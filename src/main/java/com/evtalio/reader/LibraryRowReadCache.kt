/*
 * Caches decoded entries by id for one account at a time. On each read, the payload is hashed; on
 * a hash match only the revision is refreshed, and otherwise the payload is decoded. The row is
 * then stored, and the least recently used rows beyond capacity are evicted. Every public method
 * synchronizes on the instance.
 */
package com.evtalio.reader

import java.security.MessageDigest
import org.json.JSONObject

/**
 * Bounded, account-scoped cache for decoded library rows. A cached row is reused
 * only while the SHA-256 fingerprint of its payload is unchanged.
 */
class LibraryRowReadCache(
    private val capacity: Int = 256,
) {
    private data class Row(val fingerprint: ByteArray, val entry: LibraryEntry)

    private var owner: String? = null
    /**
     * With accessOrder set to true, iteration runs from least to most recently accessed, and both
     * the get and the put in read count as access.
     */
    private val rows = LinkedHashMap<String, Row>(16, 0.75f, true)

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun read(
        account: String,
        id: String,
        payload: String,
        revision: Long,
        decode: (String, Long) -> LibraryEntry = { json, scopedRevision ->
            LibraryEntry.fromJson(JSONObject(json), scopedRevision)
        },
    ): LibraryEntry {
        selectOwner(account)
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        val cached = rows[id]
        val entry = when {
            cached != null && cached.fingerprint.contentEquals(fingerprint) ->
                if (cached.entry.revision == revision) cached.entry else cached.entry.copy(revision = revision)
            else -> decode(payload, revision)
        }
        rows[id] = Row(fingerprint, entry)
        while (rows.size > capacity) {
            // The first key is the least recently accessed one.
            rows.remove(rows.keys.first())
        }
        return entry
    }

    @Synchronized
    fun retain(account: String, ids: Set<String>) {
        selectOwner(account)
        // Removing keys through the key view also removes their rows.
        rows.keys.retainAll(ids)
    }

    @Synchronized
    fun clear() {
        rows.clear()
        owner = null
    }

    // Drops all cached rows when the cache switches to another account.
    private fun selectOwner(account: String) {
        if (owner != account) {
            rows.clear()
            owner = account
        }
    }
}
