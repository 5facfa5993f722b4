/*
 * Persists connector status per owner and endpoint in a string key-value storage as JSON, keeping
 * one hosted snapshot record and one phone-results record for each pair. Every method first
 * normalizes the endpoint through ConnectorStatusPolicy and stops when that gives null. Each read
 * checks the stored owner and endpoint fields again. Writes refuse blank or "device" owners and
 * oversized values, then trim their key prefix so only the three newest records by savedAt remain.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

internal class ConnectorStatusCache(
    private val storage: ConnectorStatusStorage,
) {
    fun snapshot(scope: ConnectorStatusScope): ConnectorStatusSnapshot? {
        val endpoint = ConnectorStatusPolicy.endpoint(scope.endpoint) ?: return null
        val value = read(hostedKey(scope.owner, endpoint)) ?: return null
        // The key holds only an id derived from owner and endpoint, so the stored fields are
        // compared again, and a record whose fields differ counts as missing.
        if (value.optString("endpoint") != endpoint || value.optString("owner") != scope.owner) {
            return null
        }
        // A stored snapshot that fails to parse yields null instead of throwing.
        return runCatching {
            ConnectorStatusPolicy.parse(value.getJSONObject("snapshot"), scope.owner)
        }.getOrNull()
    }

    fun clear(scope: ConnectorStatusScope) {
        val endpoint = ConnectorStatusPolicy.endpoint(scope.endpoint) ?: return
        storage.remove(hostedKey(scope.owner, endpoint))
        storage.remove(phoneKey(scope.owner, endpoint))
    }

    fun save(scope: ConnectorStatusScope, snapshot: ConnectorStatusSnapshot, now: Long) {
        val endpoint = ConnectorStatusPolicy.endpoint(scope.endpoint) ?: return
        // A snapshot whose ownerId differs from the scope owner is dropped without any write.
        if (scope.owner.isBlank() || scope.owner == "device" || snapshot.ownerId != scope.owner) {
            return
        }
        val value = JSONObject()
            .put("endpoint", endpoint)
            .put("owner", scope.owner)
            .put("savedAt", now)
            .put("snapshot", snapshot.toJson())
            .toString()
        // An oversized value is skipped and the earlier record stays in storage.
        if (value.toByteArray(Charsets.UTF_8).size > STORAGE_CAP) return
        storage.put(hostedKey(scope.owner, endpoint), value)
        trim("hosted.")
    }

    fun phoneResults(scope: ConnectorStatusScope): Map<String, ConnectorPhoneResult> {
        val endpoint = ConnectorStatusPolicy.endpoint(scope.endpoint) ?: return emptyMap()
        val value = read(phoneKey(scope.owner, endpoint)) ?: return emptyMap()
        if (value.optString("endpoint") != endpoint || value.optString("owner") != scope.owner) {
            return emptyMap()
        }
        val array = value.optJSONArray("results") ?: return emptyMap()
        // More results than catalog sources rejects the whole record. Within that limit, malformed
        // items are skipped, and a repeated sourceId keeps its last item.
        if (array.length() > SourceCatalog.entries.size) return emptyMap()
        return (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.let(ConnectorPhoneResult.Companion::parse) }
            .associateBy(ConnectorPhoneResult::sourceId)
    }

    fun savePhoneResult(
        scope: ConnectorStatusScope,
        result: ConnectorPhoneResult,
    ) {
        val endpoint = ConnectorStatusPolicy.endpoint(scope.endpoint) ?: return
        if (scope.owner.isBlank() || scope.owner == "device") return
        // Adding the pair replaces any earlier result for the same sourceId, and results whose ids
        // are not in SourceCatalog are dropped.
        val next = (phoneResults(scope) + (result.sourceId to result))
            .values
            .filter { stored -> SourceCatalog.entries.any { source -> source.id == stored.sourceId } }
            .take(SourceCatalog.entries.size)
        val value = JSONObject()
            .put("endpoint", endpoint)
            .put("owner", scope.owner)
            .put("savedAt", result.checkedAt)
            .put(
                "results",
                JSONArray(
                    next.map { item ->
                        item.copy(message = ConnectorStatusPolicy.text(item.message)).toJson()
                    },
                ),
            )
            .toString()
        if (value.toByteArray(Charsets.UTF_8).size > PHONE_STORAGE_CAP) return
        storage.put(phoneKey(scope.owner, endpoint), value)
        trim("phone.")
    }

    private fun hostedKey(owner: String, endpoint: String): String =
        "hosted.${stableId("$owner|$endpoint")}"

    private fun phoneKey(owner: String, endpoint: String): String =
        "phone.${stableId("$owner|$endpoint")}"

    private fun read(key: String): JSONObject? {
        val value = storage.get(key) ?: return null
        if (value.toByteArray(Charsets.UTF_8).size > STORAGE_CAP) return null
        return runCatching { JSONObject(value) }.getOrNull()
    }

    // Keeps only the most recently saved entries under the prefix.
    private fun trim(prefix: String) {
        // A record that cannot be read sorts as savedAt 0, so it is removed first: with hosted
        // records saved at 40, 30 and 20 plus one unreadable record, only the unreadable one is
        // removed.
        storage.keys()
            .filter { key -> key.startsWith(prefix) }
            .sortedByDescending { key -> read(key)?.optLong("savedAt") ?: 0L }
            .drop(MAXIMUM_ENTRIES)
            .forEach(storage::remove)
    }

    private companion object {
        const val STORAGE_CAP = 194 * 1024
        const val PHONE_STORAGE_CAP = 32 * 1024
        const val MAXIMUM_ENTRIES = 3
    }
}
