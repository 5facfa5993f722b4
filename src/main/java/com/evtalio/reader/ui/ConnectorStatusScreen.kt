/*
 * Shows a full-screen dialog with the health of each source used by the library. It first loads a
 * saved snapshot from disk, then refreshes it from the account service. From the dialog the user
 * can check one source on this phone, open a source in the browser, report a source, or raise an
 * anime provider issue. ConnectorStatusScreen owns all mutable state and passes plain values and
 * callbacks to ConnectorStatusContent, which lays out ConnectorStatusBody and the lazy list built
 * by addConnectorStatusItems and ConnectorSourceCard. The refresh, phone-check and report work
 * runs in the composition's coroutine scope. After each suspension it re-checks the
 * ConnectorStatusScope against the current account and API base, and drops results that no longer
 * match.
 */
@file:JvmName("ConnectorStatusScreenFile")

package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AndroidConnectorStatusStorage
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.AnimeConnectorPolicy
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeLibraryPolicy
import com.evtalio.reader.ApiClient
import com.evtalio.reader.ApiException
import com.evtalio.reader.ConnectorHealth
import com.evtalio.reader.ConnectorObservation
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.source.SourceEngine
import java.net.URI
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Connector status screen: remembered state, the launched effects, the status callbacks
// and the report and problem dialogs.
@Composable
fun ConnectorStatusScreen(
    app: MangaAppController,
    onDismiss: () -> Unit,
) {
    // The application context, not the activity context, is what the background refresh, phone
    // check and report work receive from here.
    val context = LocalContext.current.applicationContext
    // The scope is remembered once, so it pins the account id and API base that were current when
    // the screen first composed. With no account it stores an empty id, and every later isCurrent
    // check compares against these frozen values.
    val scope = remember { ConnectorStatusScope(app.account?.id ?: "", app.apiBase) }
    // Closes the screen once the account or API base no longer matches the one it was opened for.
    val sameAccount = scope.isCurrent(app.account?.id, app.apiBase, true)
    // The effect is keyed on sameAccount, so it runs onDismiss only when the account or API base
    // changes away from the pinned scope.
    LaunchedEffect(sameAccount) { if (!sameAccount) onDismiss() }
    // Returning early means no state below is created or drawn for a mismatched account, even
    // during the frame before onDismiss closes the screen.
    if (!sameAccount) return
    // The cache is remembered so one instance, backed by Android storage, serves the initial load,
    // every refresh save and every phone-result save.
    val cache = remember { ConnectorStatusCache(AndroidConnectorStatusStorage(context)) }
    val coroutineScope = rememberCoroutineScope()
    val status = remember { mutableStateOf<ConnectorStatusSnapshot?>(null) }
    val phoneResults = remember { mutableStateOf<Map<String, ConnectorPhoneResult>>(emptyMap()) }
    val refreshing = remember { mutableStateOf(false) }
    // This holds the id of the source being checked on this phone, or null when idle. checkOnPhone
    // treats a non-null value as busy and refuses to start a second check.
    val checkingSource = remember { mutableStateOf<String?>(null) }
    // An empty string means no message is shown. refresh and checkOnPhone clear it when they
    // start, and the failure paths fill it in.
    val message = remember { mutableStateOf("") }
    // This is true while the shown snapshot came from disk or survived a failed refresh, rather
    // than from a refresh that just succeeded.
    val cached = remember { mutableStateOf(false) }
    // This is the "now" used for staleness checks. The minute timer, a successful refresh and a
    // saved phone result all advance it, so stale labels can change without new data.
    val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val animeConnectors = remember { mutableStateOf<List<AnimeConnectorEntry>>(emptyList()) }
    val animeSession = remember { mutableStateOf<AccountSessionSnapshot?>(null) }
    // A non-null entry opens the feedback screen for that anime source, but only while an anime
    // session that is still current exists.
    val animeIssue = remember { mutableStateOf<AnimeConnectorEntry?>(null) }
    // A non-null entry opens the problem dialog for that anime source, under the same session
    // condition as the feedback screen.
    val problemIssue = remember { mutableStateOf<AnimeConnectorEntry?>(null) }
    // A non-null request keeps the report dialog open. Clearing it closes the dialog and lets
    // openReport prepare another report.
    val reportRequest = remember { mutableStateOf<ConnectorReportRequest?>(null) }
    // This is true while openReport is building a request. It disables every card's Report button
    // and makes further taps return immediately.
    val preparingReport = remember { mutableStateOf(false) }
    // Saved data is read on the IO dispatcher. It is applied only if the pinned scope is still
    // current, and cached is marked only when a snapshot existed. Example: with nothing saved,
    // saved.first is null, cached stays false, and the placeholder from
    // ConnectorStatusPolicy.unchecked shows until the refresh started here finishes.
    LaunchedEffect(Unit) { val saved = withContext(Dispatchers.IO) { connectorStatusSaved(cache, scope) }; if (scope.isCurrent(app.account?.id, app.apiBase, true)) { status.value = saved.first; phoneResults.value = saved.second; cached.value = saved.first != null; refresh(coroutineScope, refreshing, message, scope, app, context, animeSession, cache, status, cached, tick, animeConnectors) } }
    // Updates the clock once a minute.
    LaunchedEffect(Unit) { while (true) { delay(60_000); tick.longValue = System.currentTimeMillis() } }
    // Reading status.value here makes liveStatus a remember key, so displayedStatus is rebuilt
    // whenever a refresh replaces the snapshot.
    val liveStatus = status.value
    // With no snapshot yet, an unchecked snapshot for the pinned owner is used. The result is then
    // narrowed to the current library by forLibrary, which is told whether a real snapshot exists.
    // It is recomputed when the snapshot or the library changes.
    val displayedStatus = remember(liveStatus, app.library) { (status.value ?: ConnectorStatusPolicy.unchecked(scope.owner)).forLibrary(app.library, status.value != null) }
    // hasHostedSnapshot is true only once a snapshot has loaded. Each callback wraps a helper with
    // the state holders it mutates, and the anime panel fills the list's anime slot, where its two
    // callbacks select an issue for the feedback screen or the problem dialog.
    ConnectorStatusContent(
        displayedStatus, status.value != null, phoneResults.value,
        refreshing.value, checkingSource.value, message.value,
        cached.value, tick.longValue, { refresh(coroutineScope, refreshing, message, scope, app, context, animeSession, cache, status, cached, tick, animeConnectors) },
        { checkOnPhone(coroutineScope, checkingSource, message, context, scope, app, cache, phoneResults, tick, it) }, { syncIfCurrent(scope, app) }, { openBrowser(scope, app, onDismiss, it) }, onDismiss, { openReport(scope, app, coroutineScope, preparingReport, reportRequest, phoneResults, context, message, it) }, preparingReport.value,
    ) { AnimeConnectorPanel(animeConnectors.value, { animeIssue.value = it }, { problemIssue.value = it }) }
    // The dialog gets isRequestCurrent as a lambda so it can re-check the account and library at
    // any time. Dismissing it sets the request to null.
    reportRequest.value?.let { request -> ConnectorReportDialog(request.session, request.sourceName, request.details, request.clientId, { isRequestCurrent(request, app, scope) }) { reportRequest.value = null } }
    // An anime session is dropped here unless current() still accepts it, which hides both anime
    // dialogs even while an issue stays selected.
    val currentAnimeSession = animeSession.value?.takeIf { current(scope, app, it) }
    // The feedback screen opens prefilled with the Playback category, a message naming the
    // provider and title, and a reference built from the pinned owner, the endpoint's host and the
    // provider id. Closing it clears only animeIssue.
    currentAnimeSession?.let { session -> animeIssue.value?.let { issue -> Dialog({ animeIssue.value = null }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { Surface(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), color = ink) { FeedbackScreen(app, session, onDismiss = { animeIssue.value = null }, initialCategoryId = FeedbackCategory.Playback.id, initialMessage = "Anime source issue\nProvider: ${issue.providerId}\nTitle: ${issue.title}\n", initialReference = "Connector anime:${scope.owner}:${URI(scope.endpoint).host}:${issue.providerId}") } } } }
    // One provider id maps to a fixed home page. Any other id is looked up in
    // AdditionalAnimePolicy.providers, and an unknown id yields an empty string.
    currentAnimeSession?.let { session -> problemIssue.value?.let { issue ->
        val home = if (issue.providerId == "animeheaven") "https://animeheaven.me/" else AdditionalAnimePolicy.providers[issue.providerId]?.home.orEmpty()
        // The details line joins the details, subtitles and playback statuses of the entry in that
        // order. Dismissing the dialog clears problemIssue.
        AnimeProblemDialog(session, issue.title, home, "Details: ${issue.details.status}; Subtitles: ${issue.subtitles.status}; Playback: ${issue.playback.status}") { problemIssue.value = null }
    } }
}

// It holds small state readers and writers used by the connector status screen,
// plus a check that a snapshot still matches the current account, API base and endpoint.
private fun currentStatus(state: MutableState<ConnectorStatusSnapshot?>) = state.value

/**
 * Returns the phone results keyed by source id. openReport reads it before launching, so a report
 * carries the phone result that was shown at the moment of the tap.
 */
private fun phoneResults(state: MutableState<Map<String, ConnectorPhoneResult>>) = state.value

private fun isFlagSet(state: MutableState<Boolean>) = state.value

/**
 * Writes the flag directly. No check is made against the current account before the write.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readMessage(state: MutableState<String?>) = state.value

private fun readTitle(state: MutableState<String?>) = state.value

private fun isToggled(state: MutableState<Boolean>) = state.value

/**
 * Returns the long value of the clock state without reading it through a delegate.
 */
private fun readElapsed(state: MutableLongState) = state.longValue

private fun connectorEntries(state: MutableState<List<AnimeConnectorEntry>>) = state.value

private fun sessionSnapshot(state: MutableState<AccountSessionSnapshot?>) = state.value

/**
 * Writes the toggle state directly. No other state changes with it.
 */
private fun setToggled(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun selectedEntry(state: MutableState<AnimeConnectorEntry?>) = state.value

private fun pendingEntry(state: MutableState<AnimeConnectorEntry?>) = state.value

private fun reportRequest(state: MutableState<ConnectorReportRequest?>) = state.value

private fun isConfirmed(state: MutableState<Boolean>) = state.value

private fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isPreparingReport(state: MutableState<Boolean>) = state.value

private fun setPreparingReport(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun shownReportRequest(state: MutableState<ConnectorReportRequest?>) = state.value

/**
 * Passing null closes the report dialog, and any non-null request opens it.
 */
private fun setReportRequest(state: MutableState<ConnectorReportRequest?>, value: ConnectorReportRequest?) {
  state.value = value
}

/**
 * Replaces any earlier message. An empty string is the value that hides the message.
 */
private fun setError(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * Passing null closes whichever anime screen or dialog is driven by this state.
 */
private fun setEntry(state: MutableState<AnimeConnectorEntry?>, value: AnimeConnectorEntry?) {
  state.value = value
}

/**
 * Returns true only when three things hold together. The pinned scope must match the controller's
 * account and API base, with the snapshot's own isCurrent result passed in. The snapshot's
 * endpoint and the scope's endpoint must also match after both are normalised by
 * ConnectorStatusPolicy.endpoint. Every background path calls this after each suspension.
 */
private fun current(scope: ConnectorStatusScope, controller: MangaAppController, snapshot: AccountSessionSnapshot): Boolean {
  val accountId = controller.account?.id
  return scope.isCurrent(accountId, controller.apiBase, snapshot.isCurrent()) &&
    ConnectorStatusPolicy.endpoint(snapshot.endpoint) == ConnectorStatusPolicy.endpoint(scope.endpoint)
}

// Prepares a report for a library source in the background. Nothing happens while another
// report is open or being prepared, or when the account or source no longer matches.
private fun openReport(
    expected: ConnectorStatusScope,
    app: MangaAppController,
    coroutineScope: CoroutineScope,
    preparingReportState: MutableState<Boolean>,
    reportRequestState: MutableState<ConnectorReportRequest?>,
    phoneResultState: MutableState<Map<String, ConnectorPhoneResult>>,
    context: Context,
    errorState: MutableState<String>,
    source: ConnectorSourceStatus,
) {
    // One report at a time: a tap is ignored while a request is being built or while a report
    // dialog is already open.
    if (isPreparingReport(preparingReportState) || shownReportRequest(reportRequestState) != null) return
    // The scope must still be current and the source must still be one the library uses; otherwise
    // the tap does nothing and shows no message.
    if (!expected.isCurrent(app.account?.id, app.apiBase, true) ||
        !ConnectorStatusPolicy.librarySourceIds(app.library).contains(source.source.id)
    ) {
        return
    }
    // The phone result is read before launching, so a check finishing during preparation does not
    // change this report.
    val phone = phoneResults(phoneResultState)[source.source.id]
    // The flag is set before launch so a second tap in the same frame already sees it and returns.
    setPreparingReport(preparingReportState, true)
    coroutineScope.launch {
        try {
            // A missing session or one for another account or endpoint ends the attempt with a
            // sign-in message and builds no request.
            val session = captureSessionForReport(context, expected)
            if (session == null || !current(expected, app, session)) {
                setError(errorState, "Sign in again before reporting this source.")
                return@launch
            }
            // The request is built on the Default dispatcher, with the session, the source status
            // and the phone result captured earlier.
            val request = withContext(Dispatchers.Default) {
                buildReportRequest(session, source, phone)
            }
            // The account or library may have changed while the report was being built.
            if (current(expected, app, session) &&
                ConnectorStatusPolicy.librarySourceIds(app.library).contains(source.source.id)
            ) {
                // The request is published only if the account and library still match. Otherwise
                // it is dropped silently and no dialog appears.
                setReportRequest(reportRequestState, request)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition cancels the coroutine
            // instead of being reported as a failure.
            throw e
        } catch (e: Exception) {
            // The failure message is shown only while the same account and API base are still
            // current.
            if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                setError(errorState, "Could not open this source report. Try again.")
            }
        } finally {
            // The finally block clears the busy flag on success, on failure and on cancellation,
            // so Report becomes usable again.
            setPreparingReport(preparingReportState, false)
        }
    }
}

/**
 * A library sync is started only while the pinned account and API base are still current.
 */
private fun syncIfCurrent(scope: ConnectorStatusScope, controller: MangaAppController) {
    if (scope.isCurrent(controller.account?.id, controller.apiBase, true)) {
        controller.sync()
    }
}

/**
 * Opens a source in the browser only if the account still matches and the library still uses the
 * source.
 */
private fun openBrowser(
    scope: ConnectorStatusScope,
    controller: MangaAppController,
    beforeOpen: () -> Unit,
    source: ConnectorSourceStatus,
) {
    if (scope.isCurrent(controller.account?.id, controller.apiBase, true) &&
        ConnectorStatusPolicy.librarySourceIds(controller.library).contains(source.source.id)
    ) {
        // The screen is dismissed before the browser request, so it does not stay open behind the
        // browser.
        beforeOpen()
        // The sample chapter URL is preferred, and the source's own URL is used when no sample
        // exists.
        controller.requestBrowser(source.sampleChapterUrl ?: source.source.url)
    }
}

/**
 * The report dialog stays valid only while the request's session passes current() and the library
 * still contains the reported source id.
 */
private fun isRequestCurrent(
    request: ConnectorReportRequest,
    controller: MangaAppController,
    scope: ConnectorStatusScope,
): Boolean =
    current(scope, controller, request.session) &&
        ConnectorStatusPolicy.librarySourceIds(controller.library).contains(request.sourceId)

/**
 * Builds a continue request for the entry's title and provider, with the second argument null. It
 * then shows the screen for that provider, giving it a lambda that re-checks the session with
 * current() and a close action that clears the selected entry.
 */
@Composable
private fun ConnectorProviderContent(
    entry: AnimeConnectorEntry,
    snapshot: AccountSessionSnapshot,
    controller: MangaAppController,
    scope: ConnectorStatusScope,
    animeEntryState: MutableState<AnimeConnectorEntry?>,
) {
    val request = AnimeContinueRequest(
        entry.titleId,
        null,
        providerId = entry.providerId,
    )
    // One provider id gets its own screen. Every other id goes to AdditionalAnimeScreen, which
    // also receives the provider id.
    when (entry.providerId) {
        "animeheaven" -> AnimeHeavenScreen(
            snapshot,
            { current(scope, controller, snapshot) },
            request,
            { setEntry(animeEntryState, null) },
        )
        else -> AdditionalAnimeScreen(
            entry.providerId,
            snapshot,
            { current(scope, controller, snapshot) },
            request,
            { setEntry(animeEntryState, null) },
        )
    }
}

/*
 * Body of the connector status screen: the heading row, the search field with
 * its clear button, the filter chips, the refresh action and the list of sources.
 */
@Composable
private fun ConnectorStatusBody(
    refreshing: Boolean,
    listState: LazyListState,
    snapshot: ConnectorStatusSnapshot,
    hasHostedSnapshot: Boolean,
    cached: Boolean,
    now: Long,
    sources: List<ConnectorSourceStatus>,
    phoneResults: Map<String, ConnectorPhoneResult>,
    checking: String?,
    error: String,
    focusManager: FocusManager,
    query: MutableState<String>,
    onClose: () -> Unit,
    issuesOnly: MutableState<Boolean>,
    onRefresh: () -> Unit,
    issueCount: Int,
    onCheck: (ConnectorSourceStatus) -> Unit,
    onOpen: (ConnectorSourceStatus) -> Unit,
    onReport: (ConnectorSourceStatus) -> Unit,
    reportPreparing: Boolean,
    animeContent: @Composable () -> Unit,
    onSync: () -> Unit,
) {
    // The dialog does not fit system windows, so safe-drawing insets and IME padding are applied
    // here to keep content clear of the bars and the keyboard.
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
                    // The count uses the singular only for exactly one. Example: 1 gives "1
                    // library source" and 0 gives "0 library sources". The count comes from the
                    // snapshot, not from the filtered list.
                    Text(
                        "${snapshot.sources.size} library " +
                            (if (snapshot.sources.size == 1) "source" else "sources") + " \u00b7 EvtaLio",
                        color = Muted,
                        fontSize = 12.sp,
                    )
                }
                TextButton(onClick = onClose) { Text("Close") }
            }
            // Each keystroke passes through ConnectorStatusPolicy.query before it is stored, so
            // the stored query may differ from what was typed.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = ConnectorStatusPolicy.query(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search sources") },
                trailingIcon = {
                    if (query.value.isNotEmpty()) {
                        // Clear appears only when the query is non-empty, and it resets the query
                        // to an empty string.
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
                // Both chips share one boolean, so exactly one of them is always selected. The All
                // count is the size of the whole snapshot.
                FilterChip(
                    selected = !issuesOnly.value,
                    onClick = { issuesOnly.value = false },
                    label = { Text("All ${snapshot.sources.size}") },
                )
                // The Issues count is computed by the caller across all sources, so it does not
                // shrink when a search query narrows the list.
                FilterChip(
                    selected = issuesOnly.value,
                    onClick = { issuesOnly.value = true },
                    label = { Text("Issues $issueCount") },
                )
                Spacer(Modifier.weight(1f))
                // The button is disabled while refreshing, and refresh itself also returns early
                // if a refresh is already running.
                TextButton(onClick = onRefresh, enabled = !refreshing) {
                    Text(if (refreshing) "Refreshing\u2026" else "Refresh")
                }
            }
        }
        if (refreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Orange)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
        // The list takes the height left after the header because of its weight, so only the list
        // scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same snapshot is passed both as snapshot and as reportSnapshot, so the summary
            // card's date, interval and staleness come from the displayed snapshot.
            addConnectorStatusItems(
                sources, hasHostedSnapshot, snapshot, snapshot, cached, now, refreshing, onRefresh, error, checking,
                animeContent, phoneResults, onOpen, onCheck, onReport, reportPreparing, onSync,
            )
        }
    }
}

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
    onOpen: () -> Unit,
) {
    // Lays out one source card from top to bottom: name and status, message, phase labels, check
    // dates, optional details, the phone result, the action row and the phone-check button.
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
            // When showLastPassed is set, the status reads "Last passed" in the muted colour
            // instead of the health label and its colour. The caller sets it for a working source
            // that has gone stale.
            Text(
                text = if (showLastPassed) "Last passed" else status.status.label,
                color = if (showLastPassed) Muted else connectorColor(status.status),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // A collapsed card shows up to 3 lines of the message and an expanded one up to 20, with
        // an ellipsis beyond that.
        Text(status.message, color = Muted, fontSize = 12.sp, lineHeight = 18.sp, maxLines = if (isDetailsExpanded(expanded)) 20 else 3, overflow = TextOverflow.Ellipsis)
        // Reading and images each get their own staleness limit, 12 and 48, which are passed to
        // ConnectorStatusPolicy.stale. A working phase past its limit reads "Last passed".
        Text(
            "Reading: ${connectorSourceCardPhaseLabel(now, status.reading, 12)} · Images: ${connectorSourceCardPhaseLabel(now, status.images, 48)}",
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            "Offline: Not checked on this phone",
            color = Muted,
            fontSize = 11.sp,
        )
        // A stale source gets "Out of date" appended to its check time, and the line turns orange.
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
            // A recorded next check time comes first. Otherwise the label is "After library sync"
            // when the source awaits a sync, "Not scheduled" for website-only or unsupported
            // sources, and "Pending" in every other case.
            val next = when {
                status.nextCheckAt != null && connectorDate(status.nextCheckAt) != null ->
                    connectorDate(status.nextCheckAt).orEmpty()
                status.awaitingLibrarySync -> "After library sync"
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
        // The on-phone panel appears only for a source that has a saved phone result, and its
        // colour follows that result's health.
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
        // Sources whose Android check mode is browser_required get a note pointing to the browser
        // reader.
        if (status.androidCheckMode == "browser_required") {
            Text(
                "Check this source through its normal browser reader. An automatic phone check is unavailable.",
                color = Muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button flips the card's saveable expanded state, which also switches its label
            // between Details and Less.
            TextButton(
                onClick = { setDetailsExpanded(expanded, !isDetailsExpanded(expanded)) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            ) { Text(if (isDetailsExpanded(expanded)) "Less" else "Details", fontSize = 11.sp) }
            // Report is disabled on every card while any report is being prepared, and the content
            // description names the source for accessibility.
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
                onClick = onOpen,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            ) { Text("Open") }
        }
        // The check button appears only for sources that can be checked on a phone. It is disabled
        // only on the card whose source is being checked, so a tap on another card reaches
        // checkOnPhone, which ignores it while a check runs.
        if (status.canCheckOnPhone) {
            OutlinedButton(
                onClick = onCheckOnPhone,
                enabled = phoneNote == null,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // While this source is being checked, the button shows a spinner and the note.
                // Otherwise its label depends on history: "Run another check" if a phone result
                // exists, "Start the first" if the overall or reading status is NOT_CHECKED, and
                // "Check again" otherwise.
                phoneNote?.let {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.width(16.dp))
                        Text(it, fontSize = 11.sp)
                    }
                } ?: Text(
                    if (phoneResult != null) {
                        "Run another check on this phone"
                    } else if (status.status == ConnectorHealth.NOT_CHECKED ||
                        status.reading.status == ConnectorHealth.NOT_CHECKED
                    ) {
                        "Start the first on-phone check"
                    } else {
                        "Check again on this phone"
                    },
                    fontSize = 11.sp,
                )
            }
        } else if (status.mode == "website_only") {
            // Website-only sources that cannot be checked on a phone get a permanently disabled
            // button that only states this.
            OutlinedButton(
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) { Text("Website only") }
        }
    }
}

// Date formatter for connector timestamps.
private fun connectorDate(time: Long?): String = if (time == null || time <= 0L) "Not recorded" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time))

// Status colour for a connector: working is green, degraded states are orange, anything else is muted.
@Composable
private fun connectorColor(status: ConnectorHealth): Color = when (status) {
    // WORKING is green. ISSUE, ACCESS_REQUIRED and LIMITED are orange, and every other health
    // value, including NOT_CHECKED and NOT_SUPPORTED, is muted.
    ConnectorHealth.WORKING -> Green
    ConnectorHealth.ISSUE,
    ConnectorHealth.ACCESS_REQUIRED,
    ConnectorHealth.LIMITED -> Orange
    else -> Muted
}

/** Shared, single-instance composable lambdas used by the connector status screen. */
internal object ConnectorStatusScreenKt {
    /**
     * Each lambda is created once in the object, so the same instance is passed on every
     * recomposition instead of a new one being built at each call site.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val searchSourcesLabel: @Composable () -> Unit = {
        Text("Search sources")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear", fontSize = 12.sp)
    }

    internal val syncLibraryLabel: @Composable RowScope.() -> Unit = {
        Text("Sync library now", fontSize = 12.sp)
    }

    /**
     * The note is used as the last item of the status list, with bottom padding after the text.
     */
    internal val limitsNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "A working check covers a selected sample. It does not promise every title, a full download, offline access or permission to save a chapter.",
            color = muted,
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }

    internal val reportLabel: @Composable RowScope.() -> Unit = {
        Text("Report", fontSize = 12.sp)
    }

    internal val openSourceLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Open source",
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    internal val websiteReaderOnlyLabel: @Composable RowScope.() -> Unit = {
        Text("Website reader only", fontSize = 12.sp)
    }
}

/**
 * Reloads the hosted status report for the pinned account, saves it to the cache and shows it. It
 * then separately fetches anime connector status, and it maps failures to a user message.
 */
private fun refresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    expected: ConnectorStatusScope,
    app: MangaAppController,
    context: Context,
    animeSession: MutableState<AccountSessionSnapshot?>,
    cache: ConnectorStatusCache,
    snapshot: MutableState<ConnectorStatusSnapshot?>,
    cached: MutableState<Boolean>,
    now: MutableLongState,
    animeEntries: MutableState<List<AnimeConnectorEntry>>,
) {
    // Only one refresh runs at a time: a second call while refreshing returns without clearing the
    // message.
    if (refreshing.value) return
    // Both state changes happen before launch, so the progress bar and the disabled button show at
    // once.
    refreshing.value = true
    error.value = ""
    scope.launch {
        // The session is kept outside the try block so that the catch block can tell a failure
        // before sign-in from a failure after it. Only the second kind, for a still-current
        // session, produces an error message.
        var activeSession: AccountSessionSnapshot? = null
        try {
            // A missing session, or one for another account or endpoint, stops the refresh with a
            // sign-in message, unless the user has already switched accounts.
            val session = captureSessionForRefresh(context, expected)
            if (session == null || !current(expected, app, session)) {
                // Only report the problem while the account this refresh started for is still selected.
                if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                    error.value = "Sign in again to load connector status."
                }
                return@launch
            }
            activeSession = session
            // The session is stored so the anime dialogs can use it, even if the status request
            // below fails.
            animeSession.value = session
            val json = ApiClient().call(session.endpoint, "/connector-status", token = session.token)
            // Parsing runs on the Default dispatcher and tags the result with the pinned owner.
            val result = withContext(Dispatchers.Default) { ConnectorStatusPolicy.parse(json, expected.owner) }
            // A result that arrives after an account or endpoint change is discarded before it is
            // saved to the cache.
            if (!current(expected, app, session)) return@launch
            // The snapshot is saved on the IO dispatcher with the current time before it is shown.
            withContext(Dispatchers.IO) { cache.save(expected, result, System.currentTimeMillis()) }
            // The check is repeated because the save suspended. Only then does the new snapshot
            // replace the shown one, clear the saved-snapshot flag and advance the clock.
            if (current(expected, app, session)) {
                snapshot.value = result
                cached.value = false
                now.longValue = System.currentTimeMillis()
            }
            // Anime connector status is optional; a failure here keeps the main snapshot.
            try {
                // The anime request has a response size cap from AnimeLibraryPolicy.MAX_BYTES, and
                // any failure in it is swallowed so the main snapshot stays.
                val animeJson = ApiClient().call(
                    session.endpoint,
                    "/anime/connector-status",
                    token = session.token,
                    maxResponseBytes = AnimeLibraryPolicy.MAX_BYTES,
                )
                val anime = withContext(Dispatchers.Default) { AnimeConnectorPolicy.parse(animeJson, expected.owner) }
                // Anime entries are replaced only for a session that is still current, and a
                // failed anime fetch leaves the previous entries in place.
                if (current(expected, app, session)) {
                    animeEntries.value = anime
                }
            } catch (e: CancellationException) {
                // Cancellation still propagates out of the inner try, so cancelling the screen
                // stops the refresh.
                throw e
            } catch (e: Exception) {
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message depends on the failure. Example: an ApiException with code 401 or 403
            // asks the user to sign in again, and 404 says the service lacks the feature. Any
            // other error says it is showing the saved snapshot when one exists, or asks the user
            // to check the connection.
            if (activeSession != null && current(expected, app, activeSession)) {
                error.value = when {
                    e is ApiException && e.code in setOf(401, 403) ->
                        "Sign in again to refresh connector status."
                    e is ApiException && e.code == 404 ->
                        "Connector status is not available from this account service yet."
                    snapshot.value != null ->
                        "Could not reach the status service. Showing the last saved snapshot."
                    else ->
                        "Could not load connector status. Check your connection and try Refresh."
                }
            }
            // After a failure the existing snapshot is marked as saved, because it is now older
            // than the refresh that was attempted.
            if (activeSession != null && current(expected, app, activeSession) && snapshot.value != null) {
                cached.value = true
            }
        } finally {
            // The finally block clears the refreshing flag on success, failure, cancellation and
            // early return alike.
            refreshing.value = false
        }
    }
}

// Starts a background check of one source on this phone and records the outcome in screen state.
// Only one check runs at a time; `checking` holds the id of the source being checked.
private fun checkOnPhone(
    scope: CoroutineScope,
    checking: MutableState<String?>,
    error: MutableState<String>,
    context: Context,
    expected: ConnectorStatusScope,
    app: MangaAppController,
    cache: ConnectorStatusCache,
    phoneResults: MutableState<Map<String, ConnectorPhoneResult>>,
    now: MutableLongState,
    status: ConnectorSourceStatus,
) {
    // A check is refused while any source is being checked, or when the source does not support
    // phone checks.
    if (checking.value != null || !status.canCheckOnPhone) {
        return
    }
    // The source id is recorded before launch, so the button and the summary card show the
    // checking note immediately.
    checking.value = status.source.id
    error.value = ""
    scope.launch {
        try {
            val snapshot = captureSessionForPhoneCheck(context, expected)
            // A null snapshot means no stored sign-in, or one for another account.
            if (snapshot == null || !current(expected, app, snapshot)) {
                // Without a matching session no engine work starts, and the user is asked to sign
                // in.
                error.value = "Sign in again before checking a source on this phone."
                return@launch
            }
            // Each check builds its own SourceEngine from the captured context and runs the check
            // on the IO dispatcher.
            val engine = SourceEngine(context)
            val result = withContext(Dispatchers.IO) { checkOnPhoneResult(engine, status, snapshot, app, expected) }
            // A null result saves nothing. A result is saved only while the session is current and
            // the library still uses the source.
            if (result != null && checkOnPhoneStillTracked(snapshot, app, status, expected)) {
                // The result is saved on the IO dispatcher, keyed by the snapshot and the pinned
                // scope, before it is shown.
                withContext(Dispatchers.IO) { connectorPhoneSave(snapshot, cache, expected, result) }
                // The account or library may have changed while the result was being saved.
                if (checkOnPhoneStillTracked(snapshot, app, status, expected)) {
                    // Adding the pair replaces any earlier result for the same source id, and the
                    // clock is advanced so the check time and stale labels update.
                    phoneResults.value = phoneResults.value + (result.sourceId to result)
                    now.longValue = System.currentTimeMillis()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The start failure message is shown only while the same account and API base are
            // still current.
            if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                error.value = "The phone check could not start. Open source or try again later."
            }
        } finally {
            // The finally block always clears the checking id, which re-enables the check buttons
            // and removes the summary note.
            checking.value = null
        }
    }
}

/**
 * A phone result is kept only while the session passes current() and the library still contains
 * the checked source.
 */
internal fun checkOnPhoneStillTracked(
    snapshot: AccountSessionSnapshot,
    controller: MangaAppController,
    status: ConnectorSourceStatus,
    scope: ConnectorStatusScope,
): Boolean = current(scope, controller, snapshot) &&
    ConnectorStatusPolicy.librarySourceIds(controller.library).contains(status.source.id)

/**
 * Keeps the search query and the issues-only filter in saveable state. From these it derives the
 * filtered list and the issue count, then shows ConnectorStatusBody inside a full-screen dialog.
 */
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
    // rememberSaveable keeps the query across configuration changes, such as a rotation.
    val query = rememberSaveable { mutableStateOf("") }
    val attentionOnly = rememberSaveable { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // Jump back to the top whenever the filter changes.
    LaunchedEffect(query.value, attentionOnly.value) { listState.scrollToItem(0) }
    // The current time is a key because search filters by attention, which depends on staleness. A
    // tick from the minute timer can therefore move sources in or out of the Issues filter.
    val sources = remember(snapshot, query.value, attentionOnly.value, now) { snapshot.search(query.value, attentionOnly.value, now) }
    // The count covers every source in the snapshot, not just those matching the query.
    val attentionCount = snapshot.sources.count { it.needsAttention(now) }
    // Turning off the platform default width lets the dialog fill the screen. With
    // decorFitsSystemWindows off, the body's safe-drawing padding and imePadding handle the system
    // bars and keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The pane title lets accessibility services announce the dialog by name.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { paneTitle = "Connector status" },
            color = Ink,
        ) {
            ConnectorStatusBody(
                refreshing, listState, snapshot, hasHostedSnapshot, cached, now, sources, phoneResults, checking, error,
                focusManager, query, onDismiss, attentionOnly, onRefresh, attentionCount, onCheck, onOpen, onReport,
                reportPreparing, animeContent, onSync,
            )
        }
    }
}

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
    animeContent: @Composable () -> Unit,
    phoneResults: Map<String, ConnectorPhoneResult>,
    onOpenSource: (ConnectorSourceStatus) -> Unit,
    onCheck: (ConnectorSourceStatus) -> Unit,
    onReport: (ConnectorSourceStatus) -> Unit,
    reportPreparing: Boolean,
    onSync: () -> Unit,
) {
    // The summary card is keyed as "scope" so it keeps its identity while the source rows change.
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
                // The snapshot date and check interval show only when a real snapshot exists and
                // it lists at least one source.
                if (hasSnapshot && snapshot.sources.isNotEmpty()) {
                    Text(
                        "Snapshot: ${connectorDate(reportSnapshot.generatedAt)} · Every ${reportSnapshot.checkIntervalHours} hours",
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                    // The saved-snapshot warning shows for disk-loaded data and after a failed
                    // refresh, because both set this flag.
                    if (isSavedSnapshot) {
                        Text(
                            "Saved snapshot · Available offline. Refresh needs a connection.",
                            color = orange,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // The stale warning is based on the snapshot's isStale result at the current
                    // tick.
                    if (reportSnapshot.isStale(nowMillis)) {
                        Text(
                            "Some checks are out of date. Read the check times before relying on a result.",
                            color = orange,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                } else {
                    // While the first refresh is loading, the "no snapshot saved" line is held
                    // back to avoid a false empty message.
                    if (!isLoading) {
                        Text(
                            "No hosted snapshot is saved on this phone yet.",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                // The sync button appears if any source is waiting for a library sync.
                if (snapshot.sources.any { it.awaitingLibrarySync }) {
                    TextButton(
                        onClick = onSync,
                        contentPadding = PaddingValues(horizontal = 0.dp),
                    ) {
                        Text(
                            "Sync library now",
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
                // The refresh or check message is a polite live region, so screen readers announce
                // changes to it.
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
                    // The name is looked up in the unfiltered snapshot, and the text falls back to
                    // "source" if the id is not found.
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

    // The anime panel always takes one slot right after the summary card, whatever the filter.
    item(key = "anime-status") { animeContent() }

    // The empty message separates a library with no sources from a search or filter that matches
    // none.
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
    // Rows are keyed by source id, so ids must be unique within the list, since Compose rejects
    // duplicate keys.
    items(statuses.size, key = { statuses[it].source.id }) { index ->
        val status = statuses[index]
        // Each row gets only its own phone result. It gets the shared checking id and a Report
        // state that is disabled while any report is being prepared.
        ConnectorSourceCard(
            status = status,
            now = nowMillis,
            phone = phoneResults[status.source.id],
            checking = checkingSourceId,
            onCheck = { onCheck(status) },
            onOpen = { onOpenSource(status) },
            onReport = { onReport(status) },
            reportEnabled = !reportPreparing,
        )
    }
    item(key = "limits", content = ConnectorStatusScreenKt.limitsNote)
}

/**
 * Renders one source inside a rounded panel and works out its staleness flags. Expanded state is
 * saved per source id, so it follows the source when the list is filtered or reordered.
 */
@Composable
private fun ConnectorSourceCard(
    status: ConnectorSourceStatus,
    now: Long,
    phone: ConnectorPhoneResult?,
    checking: String?,
    onCheck: () -> Unit,
    onOpen: () -> Unit,
    onReport: () -> Unit,
    reportEnabled: Boolean
) {
    // Expanded state is saved per source id.
    val expandedState = rememberSaveable(status.source.id) { mutableStateOf(false) }
    // Staleness is taken from the source status at the current tick and drives the "Out of date"
    // note on the card.
    val stale = status.isStale(now)
    // Only a working source that has gone stale shows "Last passed". A stale source with an issue
    // keeps its own label.
    val isWorkingStale = status.status == ConnectorHealth.WORKING && stale
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = Panel
    ) {
        // The checking note is passed only when the checking id equals this source's id, which
        // disables this card's check button alone.
        connectorSourceCardContent(
            status,
            stale,
            phone,
            if (checking == status.source.id) "Checking on this phone\u2026" else null,
            onCheck,
            isWorkingStale,
            expandedState,
            now,
            onReport,
            reportEnabled,
            onOpen
        )
    }
}

/**
 * Reads whether the details section is expanded. It controls message length, the extra rows and
 * the Details or Less label.
 */
private fun isDetailsExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the saveable expanded flag for one card. Other cards are not affected.
 */
private fun setDetailsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A working phase whose check time is past the limit reads "Last passed". Every other phase shows
 * its health label. Example: a reading phase that is WORKING but past the limit of 12 reads "Last
 * passed", while an ISSUE phase reads its own label at any age.
 */
private fun connectorSourceCardPhaseLabel(now: Long, observation: ConnectorObservation, limit: Int): String =
	if (observation.status == ConnectorHealth.WORKING && ConnectorStatusPolicy.stale(observation.checkedAt,now,limit)) "Last passed" else observation.status.label
