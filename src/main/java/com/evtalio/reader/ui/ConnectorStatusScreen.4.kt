package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusSnapshot

/*
 * Body of the connector status screen: the heading row, the search field with
 * its clear button, the filter chips, the refresh action and the list of sources.
 */
@Composable
private fun ConnectorStatusBody(
    refreshing: Boolean,
    listState: LazyListState,
    showDetails: Boolean,
    snapshot: ConnectorStatusSnapshot,
    previousSnapshot: ConnectorStatusSnapshot,
    autoRefresh: Boolean,
    checkedAtMillis: Long,
    onRetryAll: () -> Unit,
    selectedSourceId: String,
    expandedSourceId: String,
    onOpenSource: (String, String) -> Unit,
    sources: List<RuntimeSource>,
    sourcesById: Map<String, RuntimeSource>,
    onToggleSource: (String) -> Unit,
    onSelectSource: (String) -> Unit,
    onRetrySource: (String) -> Unit,
    showDiagnostics: Boolean,
    focusManager: FocusManager,
    query: MutableState<String>,
    onClose: () -> Unit,
    issuesOnly: MutableState<Boolean>,
    onRefresh: () -> Unit,
    issueCount: Int,
) {
    // The outer column is padded for the safe-drawing insets and the keyboard, so the header and
    // the list stay clear of system bars, cutouts and the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighted so the title block takes the free width and Close sits at the end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        "Connector status",
                        modifier = Modifier.semantics { heading() },
                        fontSize = 23.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The noun follows the count: 1 gives "1 library source", 3 gives "3 library
                    // sources".
                    Text(
                        "${snapshot.sources.size} library " +
                            (if (snapshot.sources.size == 1) "source" else "sources") + " \u00b7 EvtaLio",
                        color = Muted,
                        fontSize = 12.sp,
                    )
                }
                TextButton(onClick = onClose) { Text("Close") }
            }
            // Every edit is stored as whatever ConnectorStatusPolicy.query returns, not the raw
            // text. The Search key only clears focus, because the query state is already updated
            // on each change.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = ConnectorStatusPolicy.query(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search sources") },
                trailingIcon = {
                    if (query.value.isNotEmpty()) {
                        // Clear sets the query to empty directly without going through the policy.
                        // The button shows only while the query is non-empty.
                        TextButton(onClick = { query.value = "" }) { Text("Clear") }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both chips read and write the one issuesOnly flag, so exactly one is always
                // selected. Tapping the chip that is already selected changes nothing.
                FilterChip(
                    selected = !issuesOnly.value,
                    onClick = { issuesOnly.value = false },
                    label = { Text("All ${snapshot.sources.size}") },
                )
                FilterChip(
                    selected = issuesOnly.value,
                    onClick = { issuesOnly.value = true },
                    label = { Text("Issues $issueCount") },
                )
                // Pushes Refresh to the trailing edge after the chips.
                Spacer(Modifier.weight(1f))
                // Disabled while a refresh runs, so this button cannot start a second one on top
                // of it.
                TextButton(onClick = onRefresh, enabled = !refreshing) {
                    Text(if (refreshing) "Refreshing\u2026" else "Refresh")
                }
            }
        }
        // Placed outside the padded header column so the bar spans the full width.
        if (refreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Orange)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
        // weight(1f) gives the list the remaining height, so only the list scrolls and the header
        // stays fixed.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            connectorStatusItems(
                sources,
                showDetails,
                snapshot,
                previousSnapshot,
                autoRefresh,
                checkedAtMillis,
                refreshing,
                onRetryAll,
                selectedSourceId,
                expandedSourceId,
                onOpenSource,
                sourcesById,
                onToggleSource,
                onSelectSource,
                onRetrySource,
                showDiagnostics,
            )
        }
    }
}
