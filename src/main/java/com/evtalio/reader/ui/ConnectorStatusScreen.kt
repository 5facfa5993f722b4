package com.evtalio.reader.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AndroidConnectorStatusStorage
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorStatusCache
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.ConnectorStatusSnapshot
import com.evtalio.reader.MangaAppController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Connector status screen: remembered state, the launched effects, the status callbacks
// and the report and problem dialogs.
@Composable
fun ConnectorStatusScreen(
    app: MangaAppController,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // Remembered once, so the screen stays bound to the account and API base it was opened with. A
    // signed-out user becomes an empty owner id.
    val scope = remember { ConnectorStatusScope(app.account?.id ?: "", app.apiBase) }
    // Closes the screen once the account or API base no longer matches the one it was opened for.
    val sameAccount = scope.isCurrent(app.account?.id, app.apiBase, true)
    LaunchedEffect(sameAccount) { if (!sameAccount) onDismiss() }
    // Returning here skips all the state below until composition resumes for a matching account.
    if (!sameAccount) return
    val cache = remember { ConnectorStatusCache(AndroidConnectorStatusStorage(context)) }
    val coroutineScope = rememberCoroutineScope()
    val status = remember { mutableStateOf<ConnectorStatusSnapshot?>(null) }
    val phoneResults = remember { mutableStateOf<Map<String, ConnectorPhoneResult>>(emptyMap()) }
    val refreshing = remember { mutableStateOf(false) }
    val checkingSource = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    val cached = remember { mutableStateOf(false) }
    val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val animeConnectors = remember { mutableStateOf<List<AnimeConnectorEntry>>(emptyList()) }
    val animeSession = remember { mutableStateOf<AccountSessionSnapshot?>(null) }
    val animeIssue = remember { mutableStateOf<AnimeConnectorEntry?>(null) }
    val problemIssue = remember { mutableStateOf<AnimeConnectorEntry?>(null) }
    val reportRequest = remember { mutableStateOf<ConnectorReportRequest?>(null) }
    val submittingReport = remember { mutableStateOf(false) }
    // The saved snapshot is read on the IO dispatcher, and the scope is checked again afterwards
    // because the account or API base may change during the read. Saved results are dropped in
    // that case. The cached flag is true only when a saved snapshot exists, and a live refresh
    // always follows the load.
    LaunchedEffect(Unit) { val saved = withContext(Dispatchers.IO) { cache.saved(scope) }; if (scope.isCurrent(app.account?.id, app.apiBase, true)) { status.value = saved.first; phoneResults.value = saved.second; cached.value = saved.first != null; connectorStatusScreenRefresh(coroutineScope, refreshing, message, scope, app, context, animeSession, cache, status, cached, tick, animeConnectors) } }
    // Updates the clock once a minute.
    LaunchedEffect(Unit) { while (true) { delay(60_000); tick.longValue = System.currentTimeMillis() } }
    val liveStatus = status.value
    // Recomputed only when the live snapshot or the library changes. With no snapshot yet, an
    // unchecked placeholder for the owner is shown, and the second argument tells the filter that
    // it is not a real result.
    val displayedStatus = remember(liveStatus, app.library) { (status.value ?: ConnectorStatusPolicy.unchecked(scope.owner)).forLibrary(app.library, status.value != null) }
    ConnectorStatusContent(
        displayedStatus, status.value != null, phoneResults.value,
        refreshing.value, checkingSource.value, message.value,
        cached.value, tick.longValue, { connectorStatusScreenRefresh(coroutineScope, refreshing, message, scope, app, context, animeSession, cache, status, cached, tick, animeConnectors) },
        { connectorStatusScreenCheckOnPhone(coroutineScope, checkingSource, message, context, scope, app, cache, phoneResults, tick, it) }, { connectorStatusScreenOpenSettings(scope, app) }, { connectorStatusScreenSignIn(scope, app, onDismiss, it) }, onDismiss, { connectorStatusScreenOpenReport(scope, app, coroutineScope, submittingReport, reportRequest, phoneResults, context, message, it) }, submittingReport.value,
    ) { AnimeConnectorPanel(animeConnectors.value, { animeIssue.value = it }, { problemIssue.value = it }) }
    // Dismissing clears the request, which closes the dialog.
    reportRequest.value?.let { request -> ConnectorReportDialog(request.session, request.sourceName, request.details, request.clientId, { connectorStatusScreenSubmitReport(request, app, scope) }) { reportRequest.value = null } }
    // A session loaded for another account or API base is ignored, so neither anime dialog opens
    // for it.
    val currentAnimeSession = animeSession.value?.takeIf { connectorStatusScreenCurrent(scope, app, it) }
    // Full-screen dialog padded by the safe-drawing insets, since platform width and window
    // fitting are turned off.
    currentAnimeSession?.let { session -> animeIssue.value?.let { issue -> Dialog({ animeIssue.value = null }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { Surface(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), color = ink) { FeedbackScreen(app, session, onDismissCategory = { animeIssue.value = null }, initialCategoryId = FeedbackCategory.Playback.id, initialMessage = "Anime source issue\nProvider: ${issue.providerId}\nTitle: ${issue.title}\n", initialReference = "Connector anime:${scope.owner}:${scope.apiBase.host}:${issue.providerId}") } } } }
    currentAnimeSession?.let { session -> problemIssue.value?.let { issue ->
        val home = if (issue.providerId == "animeheaven") "https://animeheaven.me/" else AdditionalAnimePolicy.providers[issue.providerId]?.home.orEmpty()
        AnimeProblemDialog(session, issue.title, home, "Details: ${issue.details.status}; Subtitles: ${issue.subtitles.status}; Playback: ${issue.playback.status}") { problemIssue.value = null }
    } }
}
