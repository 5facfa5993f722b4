/*
 * Validates and normalizes hosted connector status reports for library sources. parse checks size,
 * schema, owner and timestamps, then builds one ConnectorSourceStatus per catalog source the
 * report lists, in catalog order. A reported working state drops to not checked unless it is dated
 * and both its reading and image checks are working. Browser-only sources get fixed website-only
 * observations. awaitingSync and unchecked build placeholders when no report exists, endpoint and
 * sample accept only narrowly shaped https URLs, and text sanitizes server messages.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object ConnectorStatusPolicy {
    const val MAX_SCOPES = 3
    const val MAX_PAYLOAD_BYTES = 192 * 1024
    const val SYNC_NOTE = "Sync your library to add this source to hosted monitoring."
    const val OFFLINE_NOTE = "Hosted checks do not verify offline reading on this phone."
    const val HOUR_MS = 60L * 60L * 1000L
    /**
     * Tolerance that lets a timestamp sit up to five minutes after now before it is treated as
     * invalid.
     */
    const val CLOCK_SKEW_MS = 5 * 60L * 1000L

    /**
     * A null check time is never stale. A time more than the skew ahead of now is stale, as is one
     * at least hours old: with hours = 6, a check 21,600,000 ms before now is stale.
     */
    fun stale(checkedAt: Long?, now: Long, hours: Int): Boolean =
        checkedAt != null && (checkedAt > now + CLOCK_SKEW_MS || now - checkedAt >= hours * HOUR_MS)

    fun query(value: String): String = text(value, 120)

    /**
     * Skips archived and bundled-sample entries and maps each URL to its catalog source id. URLs
     * with no catalog match are dropped, and repeated sources collapse in the set.
     */
    fun librarySourceIds(entries: List<LibraryEntry>): Set<String> =
        entries.filter { it.manga.source != "Bundled sample" && !it.status.equals("Archived", true) }
            .mapNotNull { SourceCatalog.forUrl(it.manga.url)?.id }.toSet()

    /**
     * Placeholder for a source with no hosted report. Native sources start as not checked and
     * others as website only, and the final mode is browser_required for mangafire even though it
     * is native.
     */
    fun awaitingSync(source: SourceSite, awaiting: Boolean = true): ConnectorSourceStatus = ConnectorSourceStatus(
        source,
        if (source.nativeAllowed) "native" else "website_only",
        if (source.nativeAllowed) ConnectorHealth.NOT_CHECKED else ConnectorHealth.WEBSITE_ONLY,
        if (awaiting) SYNC_NOTE else "No hosted report is saved for this source yet. Refresh when connected.",
        null,
        null,
        null,
        ConnectorObservation(ConnectorHealth.NOT_CHECKED, "No hosted library check is available yet."),
        ConnectorObservation(ConnectorHealth.NOT_CHECKED, "No hosted image check is available yet."),
        null,
        if (!source.nativeAllowed) "website_only" else if (source.id == "mangafire") "browser_required" else "native",
        awaiting
    )

    /**
     * The size limit is checked on the raw UTF-8 bytes before JSON parsing, so an oversized body
     * is rejected without building the object.
     */
    fun parse(raw: String, expectedOwner: String? = null, now: Long = System.currentTimeMillis()): ConnectorStatusSnapshot {
        val bytes = raw.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_PAYLOAD_BYTES) { "The status response is too large." }
        return parse(JSONObject(raw), expectedOwner, now)
    }

    fun parse(json: JSONObject, expectedOwner: String? = null, now: Long = System.currentTimeMillis()): ConnectorStatusSnapshot {
        // Re-serializing repeats the size check for callers that hand over an already parsed
        // object.
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_PAYLOAD_BYTES) { "The status response is too large." }
        require(
            json.optInt("schemaVersion") == 1 &&
                json.optString("scope") == "hosted_reader" &&
                json.optBoolean("libraryOnly")
        ) { "This server uses an unsupported connector status format." }
        // The owner must be non-blank, at most 128 characters, not the literal device, and equal
        // to expectedOwner whenever one is given.
        val owner = json.optString("ownerId")
        require(
            owner.isNotBlank() && owner.length <= 128 && owner != "device" &&
                (expectedOwner == null || owner == expectedOwner)
        ) { "The status response belongs to another account." }
        val generatedAt = time(json, "generatedAt", now) ?: error("The status response has no valid timestamp.")
        // A missing interval, or one outside 1..24 hours, falls back to 6.
        val interval = (json.optInt("checkIntervalHours", 6)).takeIf { it in 1..24 } ?: 6
        val rows = json.optJSONArray("sources") ?: error("The status response has no source list.")
        require(rows.length() <= SourceCatalog.entries.size) { "The status response contains too many sources." }
        // Rows are keyed by id, so a later row with the same id overwrites an earlier one.
        // Non-object entries are skipped.
        val reported = (0 until rows.length()).mapNotNull { rows.optJSONObject(it)?.let { row -> row.optString("id") to row } }.toMap()
        // Comparing the map size with the count of object rows catches the overwrites that toMap
        // hides. For example, three rows sharing two ids give a size of 2 against a count of 3.
        require(reported.size == (0 until rows.length()).count { rows.optJSONObject(it) != null }) { "The status response contains duplicate sources." }
        // Ids the catalog does not know are silently dropped, so the result can be shorter than
        // the reported list.
        val sources = SourceCatalog.entries.filter { it.id in reported }.map { site ->
            val row = reported[site.id]
            // The server can demote a source to website only but can never enable native mode for
            // a source the catalog disallows.
            val browserOnly = !site.nativeAllowed || row?.optString("mode") == "website_only"
            val mode = if (browserOnly) "website_only" else "native"
            val checkedAt = row?.let { time(it, "checkedAt", now) }
            val reading = if (browserOnly) ConnectorObservation(ConnectorHealth.WEBSITE_ONLY, "Use the source's own reader.")
                else observation(row?.optJSONObject("reading"), "Reading has not been checked.", now)
            val images = if (browserOnly) ConnectorObservation(ConnectorHealth.WEBSITE_ONLY, "Automatic image checks are disabled.")
                else observation(row?.optJSONObject("images"), "Images have not been checked.", now)
            val reportedStatus = if (browserOnly) ConnectorHealth.WEBSITE_ONLY else ConnectorHealth.parse(row?.optString("status") ?: "")
            // A working report only counts when it is dated and both checks passed.
            val incomplete = reportedStatus == ConnectorHealth.WORKING &&
                (checkedAt == null || reading.status != ConnectorHealth.WORKING || images.status != ConnectorHealth.WORKING)
            val status = if (incomplete) ConnectorHealth.NOT_CHECKED else reportedStatus
            // Native Android checks require an explicit native value from the server, and
            // mangafire never gets them.
            val androidMode = if (browserOnly) "website_only" else if (site.id == "mangafire" || row?.optString("androidCheckMode") != "native") "browser_required" else "native"
            val safeMessage = if (incomplete) "Complete dated hosted checks are not available yet."
                else text(row?.optString("message") ?: "").ifBlank {
                    if (browserOnly) site.reason else "No hosted reader check has been recorded for this source."
                }
            ConnectorSourceStatus(
                site,
                mode,
                status,
                safeMessage,
                checkedAt,
                row?.let { time(it, "lastSuccessAt", now) },
                if (row == null || row.isNull("nextCheckAt")) null
                    else row.optLong("nextCheckAt").takeIf { it > 0L && it < now + 7 * 24 * 60 * 60 * 1000L },
                reading,
                images,
                if (browserOnly) null else row?.let { item -> sample(site, item.optString("sampleChapterUrl")) },
                androidMode
            )
        }
        return ConnectorStatusSnapshot(owner, generatedAt, interval, sources)
    }

    /**
     * An epoch time of 1 and an empty source list stand for an account with nothing checked yet.
     */
    fun unchecked(owner: String): ConnectorStatusSnapshot = ConnectorStatusSnapshot(owner, 1L, 6, emptyList())

    /**
     * Rejects a URL that is not https, has no host, or has user info, a query, a fragment, dot
     * segments, a host over 253 characters, or a path not ending in /v1. Survivors are rebuilt
     * with a lowercase host, no trailing slash and port 443 omitted. Any parse failure yields
     * null.
     */
    fun endpoint(value: String): String? = try {
        val uri = URI(value.trim())
        val host = uri.host?.lowercase(Locale.ROOT)
        if (uri.scheme != "https" || host == null || uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            host.length > 253 || uri.path.split('/').any { it == "." || it == ".." } ||
            !uri.path.trimEnd('/').endsWith("/v1")
        ) null else URI("https", null, host, if (uri.port == 443) -1 else uri.port, uri.path.trimEnd('/'), null, null).toASCIIString()
    } catch (e: Throwable) {
        null
    }

    /**
     * Returns the chapter URL unchanged only if it is https on the default port, at most 2,048
     * characters, has a non-root path and no user info, query or fragment, and resolves to the
     * same catalog source. Anything else, or a parse failure, gives null.
     */
    fun sample(source: SourceSite, value: String): String? = try {
        val uri = URI(value)
        val valid = value.length <= 2_048 &&
            uri.scheme == "https" && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            uri.port in setOf(-1, 443) && !uri.path.isNullOrBlank() && uri.path != "/" &&
            SourceCatalog.forUrl(value)?.id == source.id
        if (valid) value else null
    } catch (e: Throwable) {
        null
    }

    /**
     * Missing or JSON-null fields give null. optLong turns non-numeric values into 0, which is
     * rejected together with negatives and times beyond now plus the skew.
     */
    private fun time(json: JSONObject, name: String, now: Long): Long? {
        if (json.isNull(name)) return null
        val value = json.optLong(name)
        return value.takeIf { it > 0L && it <= now + CLOCK_SKEW_MS }
    }

    /**
     * A working sub-check without a valid checkedAt is demoted to not checked and gets its own
     * explanation. Other statuses pass through with the sanitized message, or the fallback when
     * that message is blank.
     */
    private fun observation(json: JSONObject?, fallback: String, now: Long): ConnectorObservation {
        val checkedAt = json?.let { time(it, "checkedAt", now) }
        val status = (if (checkedAt == null && ConnectorHealth.parse(json?.optString("status") ?: "") == ConnectorHealth.WORKING) ConnectorHealth.NOT_CHECKED else ConnectorHealth.parse(json?.optString("status") ?: ""))
        val detail = if (status == ConnectorHealth.NOT_CHECKED && checkedAt == null && ConnectorHealth.parse(json?.optString("status") ?: "") == ConnectorHealth.WORKING)
            "A dated result is not available for this check." else text(json?.optString("message") ?: "").ifBlank { fallback }
        return ConnectorObservation(status, detail, checkedAt)
    }

    /**
     * Caps input at 3,000 characters before the regex passes. It then turns control and format
     * characters into spaces, collapses whitespace runs, trims, and cuts to limit (360 by default,
     * 120 via query).
     */
    fun text(value: String, limit: Int = 360): String = value.take(3_000)
        .replace(Regex("\\p{Cc}"), " ")
        .replace(Regex("\\p{Cf}"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(limit)
}
