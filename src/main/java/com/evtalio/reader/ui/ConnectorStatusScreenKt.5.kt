package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusSnapshot

// Adds the connector status list items: the hosted-check summary card, the anime status
// slot, the empty message, one row per source and the trailing limits note.
internal fun LazyListScope.addConnectorStatusItems(
    statuses: List<ConnectorSourceStatus>,
    hasSnapshot: Boolean,
    snapshot: ConnectorStatusSnapshot,
    reportSnapshot: ConnectorStatusSnapshot,
    isSavedSnapshot: Boolean,
    nowMillis: Long,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    refreshMessage: String,
    checkingSourceId: String?,
    outsideCardContent: @Composable () -> Unit,
    localProbeExpiryMillis: Map<String, Long>,
    onOpenSource: (ConnectorSourceStatus) -> Unit,
    onCheckChapter: (ConnectorSourceStatus) -> Unit,
    onStartInTrail: (ConnectorSourceStatus) -> Unit,
    localChecksEnabled: Boolean,
) {
    item(key = "scope") {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = panel,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    "Hosted reader checks",
                    color = green,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Only sources used by your library appear here. These reports check EvtaLio's hosted reader; access on this phone can be different.",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // Presence is judged from snapshot, while the date, interval and staleness below
                // all come from reportSnapshot.
                if (hasSnapshot && snapshot.sources.isNotEmpty()) {
                    Text(
                        "Snapshot: ${connectorDate(reportSnapshot.generatedAt)} · Every ${reportSnapshot.checkIntervalHours} hours",
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                    if (isSavedSnapshot) {
                        Text(
                            "Saved snapshot · Available offline. Refresh needs a connection.",
                            color = orange,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    if (reportSnapshot.isStale(nowMillis)) {
                        Text(
                            "Some checks are out of date. Read the check times before relying on a result.",
                            color = orange,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                } else {
                    // While loading, this message is held back so it does not flash before a
                    // snapshot arrives.
                    if (!isLoading) {
                        Text(
                            "No hosted snapshot is saved on this phone yet.",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                // This button depends only on sources awaiting library sync, not on hasSnapshot,
                // so it can appear beside the no-snapshot message.
                if (snapshot.sources.any { it.awaitingLibrarySync }) {
                    TextButton(
                        onClick = onRefresh,
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text(
                            "Refresh saved report",
                            color = green,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Text(
                    "Refresh reloads the saved hosted report. It does not check all source websites from your phone.",
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
                // A polite live region lets screen readers announce each new message without
                // interrupting current speech.
                if (refreshMessage.isNotBlank()) {
                    Text(
                        refreshMessage,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = orange,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // Status note for the one source currently being checked on this phone, if any.
                if (checkingSourceId != null) {
                    // The name is looked up in snapshot.sources rather than statuses, so it is
                    // still found when search or filter hides that row; an unknown id falls back
                    // to "source".
                    val name =
                        snapshot.sources.firstOrNull { it.source.id == checkingSourceId }?.source?.name ?: "source"
                    Text(
                        "Checking $name on this phone… One chapter and one image only.",
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = green,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }

    // This slot is always emitted, between the summary card and the source rows, whether or not
    // there are statuses.
    item(key = "anime-status") { outsideCardContent() }

    // An empty statuses list gets one of two messages: if snapshot has no sources, the library has
    // none; otherwise search or filter removed them all.
    if (statuses.isEmpty()) {
        item(key = "empty") {
            Text(
                if (snapshot.sources.isEmpty()) {
                    "No sources in your library yet. Save a title from a supported source to see its connector status here."
                } else {
                    "No sources match this search or filter."
                },
                Modifier.padding(vertical = 18.dp),
                color = muted,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
    }
    // Keys come from source.id, so statuses must not hold two entries with the same id, and no id
    // may equal "scope", "anime-status", "empty" or "limits"; Compose rejects duplicate keys in
    // one lazy list.
    items(statuses.size, key = { statuses[it].source.id }) { index ->
        val status = statuses[index]
        // Only one source can be probing at a time, so only that row's local buttons are disabled;
        // the other rows and Open source stay usable.
        val localProbeRunning = checkingSourceId == status.source.id
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = panel,
        ) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "${status.source.name} · ${connectorStatusLabel(status)}",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    connectorDetailText(status, nowMillis),
                    color = muted,
                    fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With local checks off, both on-phone buttons are left out and only Open
                    // source remains.
                    if (localChecksEnabled) {
                        TextButton(
                            onClick = { onCheckChapter(status) },
                            enabled = !localProbeRunning,
                        ) { Text(if (localProbeRunning) "Checking on this phone…" else "Check one chapter") }
                        TextButton(
                            onClick = { onStartInTrail(status) },
                            enabled = !localProbeRunning,
                        ) { Text("Start one episode") }
                    }
                    TextButton(onClick = { onOpenSource(status) }) {
                        Text("Open source")
                    }
                }
                // A local check result is shown until it expires.
                localProbeExpiryMillis[status.source.id]
                    ?.takeIf { it > nowMillis }
                    ?.let {
                        // The note needs an entry strictly later than nowMillis; an entry equal to
                        // nowMillis counts as expired. It only disappears when the caller
                        // recomposes with a newer nowMillis.
                        Text(
                            CONNECTOR_LOCAL_EVIDENCE_NOTE,
                            color = green,
                            fontSize = 11.sp,
                        )
                    }
            }
        }
    }
    // The limits note is always the last item, even when the list is empty.
    item(key = "limits") { ConnectorLimitsNote() }
}
