/*
 * Shows a reader's load failure in a dialog and lets a signed-in account send it as a support
 * report. It captures an account session snapshot for the owner, queues the report in a local
 * store on the IO dispatcher, then asks the report client to deliver that queued entry by the
 * draft's id. Local state tracks whether a send is running and any error text, and both reset when
 * the draft changes. The snapshot is checked again before queueing and after delivery, so a report
 * stays tied to the account that started it.
 */
package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AccountSyncScheduler
import com.evtalio.reader.SupportReportClient
import com.evtalio.reader.SupportReportPolicy
import com.evtalio.reader.SupportReportStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Matches text such as "HTTP 404" or "http status 503", ignoring case, and captures the
 * three-digit code; the first digit must be 1 to 5, so "HTTP 600" does not match.
 */
val readerHttpStatus = Regex("\\bHTTP(?:\\s+status)?\\s+([1-5][0-9]{2})\\b", RegexOption.IGNORE_CASE)

@Composable
fun ReaderProblemDialog(
    draft: ReaderProblemDraft,
    owner: String?,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // Null when there is no owner, which disables Send and shows the sign-in prompt below; it is
    // captured again when the draft or owner changes.
    val snapshot = remember(draft, owner) {
        owner?.let { AccountSessionSnapshot.capture(context, it) }
    }
    val scope = rememberCoroutineScope()
    // Keyed on the draft so a new draft starts with no send running and no error left from the
    // last one.
    var sending by remember(draft) { mutableStateOf(false) }
    var error by remember(draft) { mutableStateOf<String?>(null) }
    // Dismissing by tapping outside or pressing back is ignored while a send is running, the same
    // as the disabled Cancel button.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = snapshot != null && !sending,
                onClick = {
                    if (snapshot == null || sending) return@TextButton
                    sending = true
                    error = null
                    scope.launch {
                        try {
                            // Queue the report on this device first, then try to deliver it.
                            withContext(Dispatchers.IO) {
                                // A failed check throws with this message, and the general catch
                                // below shows it after redaction.
                                check(snapshot.isCurrent()) { "Your account changed. Sign in before sending." }
                                SupportReportStore(context).use { store ->
                                    store.queue(
                                        owner = snapshot.user.id,
                                        apiBase = snapshot.endpoint,
                                        category = "manga_load",
                                        message = if (draft.page == null) "This chapter could not load." else "This chapter page could not load.",
                                        details = draft.details,
                                        clientId = draft.id,
                                    )
                                }
                                // Wrapped in runCatching so a scheduling failure cannot fail a
                                // report that is already queued.
                                runCatching { if (snapshot.isCurrent()) AccountSyncScheduler.request(context) }
                            }
                            // The draft id is the clientId the report was queued with, so this
                            // looks up that same entry.
                            val result = SupportReportClient(context).flushOne(snapshot, draft.id)
                            // An account change during delivery wins over any result, because the
                            // queued report belongs to the earlier account.
                            if (!snapshot.isCurrent()) {
                                error = "Your account changed. This report is saved for the account that started it."
                            } else if (result?.state == "sent") {
                                onSent()
                            } else {
                                // Used when the result is null or has a blank lastError.
                                error = result?.lastError?.takeIf { it.isNotBlank() }
                                    ?: "The report is saved on this device. Tap Send to try again."
                            }
                        } catch (cancelled: CancellationException) {
                            // Rethrown so a cancelled scope, for example when the dialog leaves
                            // composition, is not shown as a send error.
                            throw cancelled
                        } catch (exception: Exception) {
                            // The exception text is redacted before display, and a blank or
                            // missing message falls back to the generic text.
                            error = exception.message
                                ?.let(SupportReportPolicy::redact)
                                ?.takeIf { it.isNotBlank() }
                                ?: "Could not send the report. Try again."
                        } finally {
                            // Runs on success, failure and cancellation, so Send is enabled again
                            // for a retry.
                            sending = false
                        }
                    }
                },
            ) { Text(if (sending) "Sending…" else "Send") }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Report problem") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Blank title or chapter lines are left out instead of showing empty rows.
                if (draft.details.title.isNotBlank()) Text(draft.details.title)
                if (draft.details.chapter.isNotBlank()) Text(draft.details.chapter)
                draft.page?.let { Text("Page $it") }
                draft.code?.let { Text(it, color = orange) }
                Text(draft.explanation)
                if (snapshot == null) {
                    Text("Sign in from Account to send this report.", color = green)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
