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
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SupportReportContext
import kotlinx.coroutines.launch

/** Report kinds offered by FeedbackScreen; id is the SupportReportPolicy category the report is filed under. */
enum class FeedbackCategory(val id: String) {
    Suggestion("suggestion"),
    Playback("help"),
}

/**
 * A support report written for the session that opened it (Connector status → anime issue). The
 * reference travels in the report context; the report is queued on the phone, then delivered.
 */
@Composable
internal fun FeedbackScreen(
    app: MangaAppController,
    session: AccountSessionSnapshot,
    onDismiss: () -> Unit,
    initialCategoryId: String = FeedbackCategory.Suggestion.id,
    initialMessage: String = "",
    initialReference: String = "",
) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    val details = remember(initialReference) { SupportReportContext(failure = initialReference).sanitized() }
    result?.let { message ->
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
            title = { Text("Report saved") },
            text = { Text(message) },
        )
        return
    }
    SupportComposeDialog(
        visible = app.account?.id == session.user.id && session.isCurrent(),
        initialKind = initialCategoryId,
        context = details,
        busy = sending,
        errorMessage = error,
        title = "Report a problem",
        initialMessage = initialMessage,
        sendLabel = "Send report",
        onSend = send@{ category, message, reviewed ->
            if (sending || !session.isCurrent()) return@send
            sending = true
            error = null
            scope.launch { submitAnimeProblemReport(context, session, category, message, reviewed, { result = it }, { error = it }) { sending = it } }
        },
        onDismiss = { if (!sending) onDismiss() },
    )
}
