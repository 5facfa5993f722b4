/*
 * Holds one owner's connector sync statuses, decides whether they are stale, narrows them to the
 * sources a library uses, filters them by free-text search and writes them as JSON. Staleness
 * rules, query cleanup and placeholder statuses all come from ConnectorStatusPolicy.
 */
package com.evtalio.reader

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ConnectorStatusSnapshot(
    val ownerId: String,
    val generatedAt: Long,
    val checkIntervalHours: Int,
    val sources: List<ConnectorSourceStatus>
) {
    /**
     * The snapshot is stale if the policy rejects generatedAt against a fixed 12, or if any one
     * source reports itself stale at now.
     */
    fun isStale(now: Long): Boolean =
        ConnectorStatusPolicy.stale(
            generatedAt,
            now,
            12
        ) || sources.any { status: ConnectorSourceStatus -> status.isStale(now) }

    /**
     * schemaVersion, scope and libraryOnly are constant markers written ahead of the snapshot's
     * own fields, and sources keep their list order.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject()
            .put("schemaVersion", 1)
            .put("scope", "hosted_reader")
            .put("libraryOnly", true)
            .put("ownerId", ownerId)
            .put("generatedAt", generatedAt)
            .put("checkIntervalHours", checkIntervalHours)
            .put("sources", JSONArray(sources.map(ConnectorSourceStatus::toJson)))

    /**
     * The result follows SourceCatalog order and drops catalog sources that no entry uses. A used
     * source with no stored status gets an awaitingSync placeholder. If two statuses share an id,
     * associateBy keeps the later one.
     */
    fun forLibrary(entries: List<LibraryEntry>, awaitingMissing: Boolean = true): ConnectorStatusSnapshot {
        val librarySourceIds = ConnectorStatusPolicy.librarySourceIds(entries)
        val statuses = sources.associateBy { status: ConnectorSourceStatus -> status.source.id }
        return copy(
            sources = SourceCatalog.entries
                .filter { source: SourceSite -> source.id in librarySourceIds }
                .map { source: SourceSite ->
                    statuses[source.id] ?: ConnectorStatusPolicy.awaitingSync(source, awaitingMissing)
                }
        )
    }

    fun search(
        query: String,
        issuesOnly: Boolean,
        now: Long
    ): List<ConnectorSourceStatus> {
        val normalized = ConnectorStatusPolicy.query(query)
        // Runs of whitespace split the terms and blank ones are dropped. A blank query therefore
        // gives no terms, and all() passes every source that survives the issues check. For "foo
        // bar", the joined text must contain both foo and bar.
        val terms = normalized.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { term: String -> term.isNotBlank() }
        return sources
            .filter { status: ConnectorSourceStatus ->
                if (issuesOnly && !status.needsAttention(now)) {
                    return@filter false
                }
                val text = "${status.source.name} ${status.source.url} ${status.status.label} ${status.message}"
                    .lowercase(Locale.ROOT)
                terms.all { term: String -> text.contains(term) }
            }
    }
}
