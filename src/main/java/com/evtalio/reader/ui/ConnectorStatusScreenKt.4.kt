package com.evtalio.reader.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusSnapshot

@Composable
fun ConnectorStatusContent(
    snapshot: ConnectorStatusSnapshot,
    hasHostedSnapshot: Boolean,
    phoneResults: Map<String, ConnectorPhoneResult>,
    refreshing: Boolean,
    checking: String?,
    error: String,
    cached: Boolean,
    now: Long,
    onRefresh: () -> Unit,
    onCheck: (ConnectorSourceStatus) -> Unit,
    onSync: () -> Unit,
    onOpen: (ConnectorSourceStatus) -> Unit,
    onDismiss: () -> Unit,
    onReport: (ConnectorSourceStatus) -> Unit = {},
    reportPreparing: Boolean = false,
    animeContent: @Composable () -> Unit = {},
) {
    var query by rememberSaveable { mutableStateOf("") }
    var attentionOnly by rememberSaveable { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Jump back to the top whenever the filter changes.
    LaunchedEffect(query, attentionOnly) { listState.scrollToItem(0) }
    // The filtered list is rebuilt whenever the snapshot, query, attention toggle or clock value
    // changes. The clock is included because whether a source needs attention depends on `now`.
    val sources = remember(snapshot, query, attentionOnly, now) { snapshot.search(query, attentionOnly, now) }
    // This counts across the whole snapshot, not the filtered list, so the header figure stays the
    // same while the user types a query.
    val attentionCount = snapshot.sources.count { it.needsAttention(now) }
    // Turning off the platform default width lets the dialog fill the screen. With
    // decorFitsSystemWindows off, the Scaffold padding and imePadding handle the system bars and
    // keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { paneTitle = "Connector status" },
            color = Ink,
        ) {
            // The clipboard is read once here and used by every row's copy button.
            val clipboard = LocalClipboardManager.current
            Scaffold(
                topBar = {
                    CenterAlignedTopAppBar(
                        title = { Text("Connector status") },
                        navigationIcon = {
                            TextButton(onClick = onDismiss) { Text("Done") }
                        },
                    )
                },
            ) { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .imePadding()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(
                            connectorScopeLabel(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            letterSpacing = 1.2.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                        )
                        Text(
                            snapshot.sourceLabel,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The header parts are joined with " · ", for example "no hosted snapshot
                        // · live · 12 ready · 3 need attention".
                        val meta = listOf(
                            if (hasHostedSnapshot) "checked ${connectorTime(snapshot.checkedAt, now)}" else "no hosted snapshot",
                            if (cached) "saved on this device" else "live",
                            "${snapshot.availableCount} ready",
                            if (attentionCount == 0) "all clear" else "$attentionCount need attention",
                        ).joinToString(" · ")
                        Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        // The first-sync hint is shown only until a hosted snapshot exists.
                        if (!hasHostedSnapshot) {
                            Text(
                                "First app sync may take a minute while Evtalio prepares your connectors.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // A blank error string hides the error line entirely.
                        if (error.isNotBlank()) {
                            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // A null or blank name hides the checking line.
                        if (!checking.isNullOrBlank()) {
                            Text("Checking $checking...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            OutlinedTextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier
                                    .weight(1f)
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        // Only key-down events are handled, so the matching key-up
                                        // does not run the action a second time.
                                        when (event.key) {
                                            // The first Escape clears a non-empty query and
                                            // consumes the key. With the query already empty,
                                            // returning false lets Escape travel on to outer
                                            // handlers.
                                            Key.Escape -> {
                                                if (query.isNotEmpty()) {
                                                    query = ""
                                                    true
                                                } else {
                                                    false
                                                }
                                            }
                                            // A hardware Enter is caught here before the
                                            // single-line field sees it. It drops focus, which
                                            // hides the keyboard, and is consumed so no newline
                                            // reaches the field.
                                            Key.Enter, Key.NumPadEnter -> {
                                                focusManager.clearFocus(force = true)
                                                true
                                            }
                                            else -> false
                                        }
                                    },
                                singleLine = true,
                                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(18.dp)) },
                                label = { Text("Find source") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(force = true) }),
                                trailingIcon = {
                                    if (query.isNotEmpty()) {
                                        // Clearing here changes the query, which also scrolls the
                                        // list back to the top.
                                        IconButton(onClick = { query = "" }) {
                                            Icon(Icons.Rounded.Close, contentDescription = "Clear source search", modifier = Modifier.size(18.dp))
                                        }
                                    }
                                },
                            )
                            // Sync is disabled while a refresh is running, so a second sync cannot
                            // start on top of one in flight.
                            IconButton(onClick = onSync, enabled = !refreshing) {
                                Icon(Icons.Rounded.Refresh, contentDescription = "Sync connector status")
                            }
                        }
                    }

                    // The weight makes the list take whatever height is left under the header
                    // block, which keeps the header from scrolling away.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Rows are keyed by source.id, so each id must be unique in the filtered
                        // list or the LazyColumn throws. The key also keeps a row's state attached
                        // to its source when filtering moves it.
                        itemsIndexed(sources, key = { _, source -> source.id }) { _, source ->
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(animationSpec = tween(140)) + expandVertically(animationSpec = tween(180)) + slideInVertically(animationSpec = tween(180), initialOffsetY = { it / 8 }),
                                exit = fadeOut(animationSpec = tween(90)) + shrinkVertically(animationSpec = tween(120)),
                            ) {
                                Column {
                                    ConnectorSourceRow(
                                        source = source,
                                        phoneResult = phoneResults[source.id],
                                        now = now,
                                        onCheck = { onCheck(source) },
                                        onOpen = { onOpen(source) },
                                    )
                                    // The action row appears only for sources that need attention
                                    // at the current `now`, so it can disappear on a later tick
                                    // without any change to the snapshot.
                                    if (source.needsAttention(now)) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(start = 34.dp, bottom = 8.dp),
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        ) {
                                            // All report buttons share one reportPreparing flag,
                                            // so while any report is being prepared, every row's
                                            // report button is disabled.
                                            TextButton(
                                                onClick = { onReport(source) },
                                                enabled = !reportPreparing,
                                            ) { Text(if (reportPreparing) "Preparing..." else "Report to Codex") }
                                            // A copied report is only offered when the source has
                                            // a connector ID.
                                            if (source.connectorID.isNotBlank()) {
                                                TextButton(
                                                    onClick = {
                                                        clipboard.setText(AnnotatedString(connectorReportText(snapshot, source)))
                                                    },
                                                ) { Text("Copy report") }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // These trailing items have no key and come after the filtered sources, so
                        // they still show when the filter matches nothing.
                        item {
                            animeContent()
                        }
                        item {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // This fixed text matches the cron line below in the same order:
                                // 10:00 and 18:00, midnight, then 09:00.
                                Text(
                                    "10am / 6pm · 12am · 9am",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                )
                                Text(
                                    "CRON: 0 10,18 * * * · 0 0 * * * · 0 9 * * *",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                )
                                Text(
                                    "SYNC: on-demand refresh + background warmup",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                )
                                Text(
                                    "Durable heartbeats every 4h · Keep-alive every 2d",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
