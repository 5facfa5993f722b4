package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.ConnectorHealth
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus

// Body of a connector source card: status rows, details, phone check result and the action buttons.
@Composable
private fun connectorSourceCardContent(
    status: ConnectorSourceStatus,
    isOutOfDate: Boolean,
    phoneResult: ConnectorPhoneResult?,
    phoneNote: String?,
    onCheckOnPhone: () -> Unit,
    showLastPassed: Boolean,
    expanded: MutableState<Boolean>,
    now: Long,
    onReport: () -> Unit,
    reportEnabled: Boolean,
    onSecondAction: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = status.source.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
            // With showLastPassed the badge drops the current health label and color and shows a
            // muted "Last passed".
            Text(
                text = if (showLastPassed) "Last passed" else status.status.label,
                color = if (showLastPassed) Muted else connectorColor(status.status),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The same expanded state that reveals the details block also lifts the message from 3 to
        // 20 lines. Text beyond the cap is ellipsized.
        Text(status.message, color = Muted, fontSize = 12.sp, lineHeight = 18.sp, maxLines = if (isDetailsExpanded(expanded)) 20 else 3, overflow = TextOverflow.Ellipsis)
        Text(
            "Reading: ${phaseLabel(now, status.reading, 12)} · Images: ${phaseLabel(now, status.images, 48)}",
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            "Offline: Not checked on this phone",
            color = Muted,
            fontSize = 11.sp,
        )
        // Out-of-date status both turns the line orange and appends a marker, so it is not
        // conveyed by color alone.
        Text(
            "Checked: ${connectorDate(status.checkedAt)}${if (isOutOfDate) " · Out of date" else ""}",
            color = if (isOutOfDate) Orange else Muted,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        if (isDetailsExpanded(expanded)) {
            Text(
                "Last success: ${connectorDate(status.lastSuccessAt)}",
                color = Muted,
                fontSize = 11.sp,
            )
            val next = when {
                // connectorDate can return null for a non-null nextCheckAt, so both are tested. An
                // unreadable date then falls through to the later branches instead of printing
                // nothing, and orEmpty only satisfies the type.
                status.nextCheckAt != null && connectorDate(status.nextCheckAt) != null ->
                    connectorDate(status.nextCheckAt).orEmpty()
                status.awaitingLibrarySync -> "After library sync"
                // Reached only when there is no usable next date and no pending library sync, so a
                // real date always wins over "Not scheduled".
                status.mode == "website_only" || status.status == ConnectorHealth.NOT_SUPPORTED -> "Not scheduled"
                else -> "Pending"
            }
            Text("Next eligible check: $next", color = Muted, fontSize = 11.sp)
            Text("Reading checked: ${connectorDate(status.reading.checkedAt)}", color = Muted, fontSize = 11.sp)
            Text("Image checked: ${connectorDate(status.images.checkedAt)}", color = Muted, fontSize = 11.sp)
            Text("Reading · ${status.reading.message}", color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
            Text("Images · ${status.images.message}", color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
            Text(
                "Hosted checks do not verify offline reading on this phone.",
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        // The on-phone result box appears only after a phone result exists.
        phoneResult?.let { result ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Ink,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(11.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        "On this phone: ${result.status.label}",
                        fontWeight = FontWeight.Medium,
                        fontSize = 12.sp,
                        color = connectorColor(result.status),
                    )
                    Text("Reading: ${result.reading.label} · Image: ${result.images.label}", fontSize = 11.sp)
                    Text(result.message, color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
                    Text("Checked: ${connectorDate(result.checkedAt)}", color = Muted, fontSize = 10.sp)
                }
            }
        }
        // Shown independently of canCheckOnPhone and of the button chosen below.
        if (status.androidCheckMode == "browser_required") {
            Text(
                "Check this source through its normal browser reader. An automatic phone check is unavailable.",
                color = Muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
        // Equal weights split the row into three equal buttons whatever their label lengths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Flips the shared expanded state, which controls the message cap, the details block
            // and this button's label together.
            TextButton(
                onClick = { setDetailsExpanded(expanded, !isDetailsExpanded(expanded)) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            ) { Text(if (isDetailsExpanded(expanded)) "Less" else "Details", fontSize = 11.sp) }
            // The source name goes into the description so screen readers can tell apart the
            // Report buttons of different cards.
            TextButton(
                onClick = onReport,
                enabled = reportEnabled,
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = "Report ${status.source.name}" },
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            ) {
                Text("Report")
            }
            TextButton(
                onClick = onSecondAction,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            ) { Text("Open") }
        }
        // canCheckOnPhone takes precedence over website_only. Any other source gets no button at
        // all.
        if (status.canCheckOnPhone) {
            OutlinedButton(
                onClick = onCheckOnPhone,
                enabled = phoneNote == null,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // A non-null phoneNote means a phone check is in progress. The button then shows
                // the spinner with that note and stays disabled, so a second tap cannot start
                // another check. Otherwise the label is chosen with CHECKING first, so a check
                // already running reads as "another" even when reading status is UNKNOWN.
                phoneNote?.let {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.width(16.dp))
                        Text(it, fontSize = 11.sp)
                    }
                } ?: Text(
                    if (status.status == ConnectorHealth.CHECKING) {
                        "Run another check on this phone"
                    } else if (status.status == ConnectorHealth.UNKNOWN ||
                        status.reading.status == ConnectorHealth.UNKNOWN
                    ) {
                        "Start the first on-phone check"
                    } else {
                        "Check again on this phone"
                    },
                    fontSize = 11.sp,
                )
            }
        } else if (status.mode == "website_only") {
            // Disabled with an empty handler, so this only labels the source and never acts.
            OutlinedButton(
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) { Text("Website only") }
        }
    }
}
