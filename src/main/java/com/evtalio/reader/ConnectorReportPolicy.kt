/*
 * Builds a support report context for one connector as newline-joined text lines. The lines cover
 * hosted status, the reading and image checks, their timestamps and, only when it belongs to the
 * same source, the phone's saved check. Notes are redacted and trimmed to fit an 800-character
 * budget, and the finished context goes through sanitized().
 */
package com.evtalio.reader

import java.time.Instant

object ConnectorReportPolicy {
    fun details(
        source: ConnectorSourceStatus,
        phone: ConnectorPhoneResult?,
        now: Long = System.currentTimeMillis(),
    ): SupportReportContext {
        require(now > 0)
        val site = SourceCatalog.entries.firstOrNull { it.id == source.source.id }
            ?: error("Choose a known source to report.")
        // A phone result for a different source is ignored, so the report falls back to the "No
        // saved check" line instead of mixing sources.
        val scoped = phone?.takeIf { it.sourceId == site.id }
        // A WORKING observation older than limit (12 for reading, 48 for images, in whatever units
        // ConnectorStatusPolicy.stale uses) is shown as "Last passed" instead of its label.
        fun phase(value: ConnectorObservation, limit: Int) = if (value.status == ConnectorHealth.WORKING && ConnectorStatusPolicy.stale(value.checkedAt, now, limit)) "Last passed" else value.status.label
        // Timestamps more than five minutes in the future are treated as unrecorded.
        fun date(value: Long?) = value?.takeIf { it > 0 && (it <= now || it - now <= ConnectorStatusPolicy.CLOCK_SKEW_MS) }?.let(Instant::ofEpochMilli)?.toString() ?: "Not recorded"
        val lines = mutableListOf(
            "Source ID: ${site.id}",
            "Hosted: ${if (source.status == ConnectorHealth.WORKING && source.isStale(now)) "Last passed" else source.status.label}",
            "Hosted reading: ${phase(source.reading, 12)}",
            "Hosted images: ${phase(source.images, 48)}",
            "Hosted checked: ${date(source.checkedAt)}",
            "Reading checked: ${date(source.reading.checkedAt)}",
            "Image checked: ${date(source.images.checkedAt)}",
            "Last hosted success: ${date(source.lastSuccessAt)}",
        )
        if (scoped != null) {
            lines += "Phone: ${scoped.status.label}; reading: ${scoped.reading.label}; image: ${scoped.images.label}"
            lines += "Phone checked: ${date(scoped.checkedAt)}"
        } else lines += "Phone: No saved check for this source."
        listOf(
            "Hosted note" to source.message,
            "Reading note" to source.reading.message,
            "Image note" to source.images.message,
        ).plus(listOfNotNull(scoped?.let { "Phone note" to it.message })).forEach { (label, text) ->
            val safe = ConnectorStatusPolicy.text(SupportReportPolicy.redact(text), 120)
            // The 3 covers ": " plus the joining newline. For example, 700 characters already used
            // and a 12-character label leave 85, so the note is cut to 85 characters. A note is
            // skipped once room is not positive.
            val room = 800 - lines.joinToString("\n").length - label.length - 3
            if (safe.isNotBlank() && room > 0) lines += "$label: ${safe.take(room)}"
        }
        return SupportReportContext(
            "Connector: ${site.name}",
            site.name,
            "Connector status report",
            source.sampleChapterUrl?.let { ConnectorStatusPolicy.sample(site, it) } ?: site.url,
            failure = lines.joinToString("\n"),
        ).sanitized()
    }
}
