/*
 * Shows a dialog for filing a support report about one library source, tied to the account session
 * it was opened with. A send first queues the report in SupportReportStore on the IO dispatcher,
 * then asks AccountSyncScheduler for a sync, then tries an immediate flush through
 * SupportReportClient. The confirmation text is chosen from the state that flush reports for this
 * report. The stillCurrent callback is checked at each step and before a result or error is shown,
 * so a change of account or source stops the flow. The busy flag blocks repeat sends and dismissal
 * while a send runs.
 */
package com.evtalio.reader.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AccountSyncScheduler
import com.evtalio.reader.SupportReportClient
import com.evtalio.reader.SupportReportContext
import com.evtalio.reader.SupportReportStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ConnectorReportDialog(
    session: AccountSessionSnapshot,
    sourceName: String,
    details: SupportReportContext,
    clientId: String,
    stillCurrent: () -> Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf<String?>(null) }
    // Read on each composition; the value keys the effect below, so the dialog closes on the first
    // recomposition that sees the check turn false.
    val active = stillCurrent()
    // Close the dialog as soon as the account or source it was opened for is no longer current.
    LaunchedEffect(active) { if (!active) onDismiss() }
    if (!active) return

    // After a send finishes, this plain confirmation replaces the compose dialog, and both OK and
    // outside dismissal end the whole flow.
    saved?.let { message ->
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
            title = { Text("Report saved") },
            text = { Text(message) },
        )
        return
    }

    SupportComposeDialog(
        visible = active,
        initialKind = "help",
        context = details,
        busy = busy,
        errorMessage = error,
        title = "Report $sourceName",
        lockKind = true,
        initialMessage = "Source and check details",
        sendLabel = "Send report",
        onSend = send@{ category, message, reviewedContext ->
            if (busy || !stillCurrent()) return@send
            // Set before launching, so a second tap is stopped by the busy guard above; any error
            // from an earlier attempt is cleared.
            busy = true
            error = null
            scope.launch {
                try {
                    val queued = withContext(Dispatchers.IO) {
                        // Checked again on the IO thread because the session may change between
                        // the tap and this point; the thrown exception lands in the generic catch
                        // below.
                        check(stillCurrent()) { "The account or library source changed. Open its report again." }
                        // use closes the store after queueing, even if queue throws; the returned
                        // clientId is how this report is found in the flush result.
                        SupportReportStore(context).use {
                            it.queue(
                                owner = session.user.id,
                                apiBase = session.endpoint,
                                category = category,
                                message = message,
                                details = reviewedContext,
                                clientId = clientId,
                            )
                        }
                    }
                    withContext(Dispatchers.IO) {
                        // Scheduling a sync is best effort: runCatching swallows any failure, so
                        // it cannot turn an already queued report into an error.
                        runCatching {
                            if (stillCurrent()) AccountSyncScheduler.request(context)
                        }
                    }
                    // The report is already queued, so a failed immediate flush becomes an empty
                    // list and the message falls through to the retry text.
                    val result = try {
                        SupportReportClient(context).flush(
                            apiBase = session.endpoint,
                            user = session.user,
                            token = session.token,
                            stillCurrent = stillCurrent,
                        )
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so that the coroutine still stops when its
                        // scope is cancelled, instead of being treated as a failed flush.
                        throw exception
                    } catch (_: Exception) {
                        emptyList()
                    }
                    // A result that arrives after the account or source changed is dropped; the
                    // dialog is already closing.
                    if (!stillCurrent()) return@launch
                    // If the flush returned no entry with this clientId, for example an empty list
                    // after a failure, the state is null and the else text applies.
                    saved = when (result.firstOrNull { it.clientId == queued.clientId }?.state) {
                        "sent" -> "Your report for $sourceName reached the account service. It is listed in Account → Support → My reports. This does not confirm a human review or reply."
                        "needs_attention" -> "Your report for $sourceName is saved on this phone, but the account service could not accept it. Review its status and reference in Account → Support → My reports."
                        "needs_sign_in" -> "Your report for $sourceName is saved on this phone. Sign in again to send it. Find it in Account → Support → My reports."
                        else -> "Your report for $sourceName is saved on this phone and will retry when a connection is available. Find it in Account → Support → My reports."
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    if (stillCurrent()) error = exception.message ?: "Could not save this report. Try again."
                } finally {
                    // Runs on success, failure and cancellation, so the dialog never stays locked
                    // in the busy state.
                    busy = false
                }
            }
        },
        onDismiss = { if (!busy) onDismiss() },
    )
}
