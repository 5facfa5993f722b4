package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeConnectorEntry
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.ConnectorPhoneResult
import com.evtalio.reader.ConnectorSourceStatus
import com.evtalio.reader.ConnectorStatusPolicy
import com.evtalio.reader.ConnectorStatusScope
import com.evtalio.reader.MangaAppController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Prepares a report for a library source in the background. Nothing happens while another
// report is open or being prepared, or when the account or source no longer matches.
private fun openReport(
    expected: ConnectorStatusScope,
    app: MangaAppController,
    coroutineScope: CoroutineScope,
    preparingReportState: MutableState<Boolean>,
    reportSourceState: MutableState<ConnectorReportRequest?>,
    phoneResultState: MutableState<Map<String, ConnectorPhoneResult>>,
    context: Context,
    errorState: MutableState<String>,
    source: ConnectorSourceStatus,
) {
    if (isPreparingReport(preparingReportState) || reportSource(reportSourceState) != null) return
    if (!expected.isCurrent(app.account?.id, app.apiBase, true) ||
        !ConnectorStatusPolicy.librarySourceIds(app.library).contains(source.source.id)
    ) {
        return
    }
    // The phone result is read now, so later updates to that map do not change this report.
    val phone = phoneResults(phoneResultState)[source.source.id]
    // The flag is set before launching, so a second tap arriving before the coroutine starts is
    // already rejected by the guard above.
    setPreparingReport(preparingReportState, true)
    coroutineScope.launch {
        try {
            val session = withContext(Dispatchers.IO) { expected.loadSession(context) }
            // The stored session is checked again after the IO load because the account may have
            // switched meanwhile.
            if (session == null || !current(expected, app, session)) {
                setError(errorState, "Sign in again before reporting this source.")
                return@launch
            }
            val request = withContext(Dispatchers.Default) {
                buildReportRequest(session, source, phone)
            }
            // The account or library may have changed while the report was being built.
            if (current(expected, app, session) &&
                ConnectorStatusPolicy.librarySourceIds(app.library).contains(source.source.id)
            ) {
                setReportSource(reportSourceState, request)
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown so the generic handler below does not swallow it and
            // report a failure for a job that was only cancelled.
            throw e
        } catch (e: Exception) {
            // An error is shown only while the same account and API base are still current, so a
            // stale failure stays silent.
            if (expected.isCurrent(app.account?.id, app.apiBase, true)) {
                setError(errorState, "Could not open this source report. Try again.")
            }
        } finally {
            // This runs on every path, including the sign-in return and cancellation; without it
            // the flag stays set and the guard at the top blocks every later report.
            setPreparingReport(preparingReportState, false)
        }
    }
}

private fun syncIfCurrent(scope: ConnectorStatusScope, controller: MangaAppController) {
    if (scope.isCurrent(controller.account?.id, controller.apiBase, true)) {
        controller.sync()
    }
}

private fun openBrowser(
    scope: ConnectorStatusScope,
    controller: MangaAppController,
    beforeOpen: () -> Unit,
    source: ConnectorSourceStatus,
) {
    if (scope.isCurrent(controller.account?.id, controller.apiBase, true) &&
        ConnectorStatusPolicy.librarySourceIds(controller.library).contains(source.source.id)
    ) {
        beforeOpen()
        // The sample chapter URL is preferred, with the source URL as the fallback when it is
        // null.
        controller.requestBrowser(source.sampleChapterUrl ?: source.source.url)
    }
}

private fun isRequestCurrent(
    request: ConnectorReportRequest,
    controller: MangaAppController,
    scope: ConnectorStatusScope,
): Boolean =
    current(scope, controller, request.session) &&
        ConnectorStatusPolicy.librarySourceIds(controller.library).contains(request.sourceId)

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
    // Only "animeheaven" has its own screen; every other provider id goes to the shared screen
    // along with that id.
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
