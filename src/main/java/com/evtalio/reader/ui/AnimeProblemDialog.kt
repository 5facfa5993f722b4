/*
 * Collects a problem report through the shared support form and sends it in a coroutine tied to
 * this composition. The title, source address and failure text are sanitized once into the report
 * context. A submitting flag and a current-session check keep the form from sending twice or on
 * behalf of a session that is no longer current.
 */
package com.evtalio.reader.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.SupportReportContext
import kotlinx.coroutines.launch

/**
 * Shows the support form first. Once a confirmation arrives, the form is replaced by it.
 */
@Composable
internal fun AnimeProblemDialog(
    session: AccountSessionSnapshot,
    title: String,
    sourceUrl: String,
    failure: String,
    onDismiss: () -> Unit,
) {
    // The send coroutine receives the application context, not the composition's context.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var submitting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<String?>(null) }
    // The report context is rebuilt only when one of the three inputs changes.
    val report = remember(title, sourceUrl, failure) {
        SupportReportContext(
            title = title,
            url = sourceUrl,
            failure = failure,
        ).sanitized()
    }
    // Once confirmation is set, the return skips the form, so it is no longer composed.
    if (confirmation != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
            title = { Text("Report ready according to your settings") },
            text = { Text(confirmation!!) },
        )
        return
    }
    // The form is shown only while the session is current, and dismissal is ignored while a send
    // runs.
    SupportComposeDialog(
        visible = session.isCurrent(),
        initialKind = "help",
        context = report,
        busy = submitting,
        errorMessage = message,
        onDismiss = { if (!submitting) onDismiss() },
        onSend = send@{ selectedCategory, selectedMessage, selectedContext ->
            if (submitting || !session.isCurrent()) return@send
            // The flag is set before the launch, so a second tap in the same frame hits the guard,
            // and the previous error is cleared at once.
            submitting = true
            message = null
            scope.launch {
                // The callbacks hand back the confirmation, an error message and the submitting flag,
                // which decides whether the form can be closed or resent.
                submitAnimeProblemReport(
                    context,
                    session,
                    selectedCategory,
                    selectedMessage,
                    selectedContext,
                    { confirmation = it },
                    { message = it },
                ) { submitting = it }
            }
        },
    )
}
