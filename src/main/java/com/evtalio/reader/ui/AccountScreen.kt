/*
 * The Account tab lays out the signed-in header, a sync button and sections of tappable rows, all
 * driven by MangaAppController. Each row either calls a controller method directly or sets a local
 * flag, and the flagged dialogs are drawn after the scrolling column. AccountSection and
 * AccountActionRow are the shared building blocks for those sections. Two dialogs take input from
 * the user: one for the account server and one for removing the account. SupportDialogs is
 * separate from the tab and draws the compose and My reports dialogs straight from the
 * controller's support state.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SupportReportPolicy
import java.text.DateFormat
import java.util.Date

/** The Account tab: header with sync, then the sections the FAQ names as "Account → X → Y". */
@Composable
fun AccountScreen(app: MangaAppController) {
    // Because the remember keys are the account id and apiBase, switching account or server resets
    // this flag to false and closes an open alerts dialog.
    var alerts by remember(app.account?.id, app.apiBase) { mutableStateOf(false) }
    // Keyed on the account id only, so a new account, or a null one after sign-out, closes the
    // connector screen.
    var connectors by remember(app.account?.id) { mutableStateOf(false) }
    // The FAQ and server flags have no keys, so they stay set across account changes.
    var faq by remember { mutableStateOf(false) }
    var server by remember { mutableStateOf(false) }
    // A change of app.account?.id, including to null, drops this flag and removes the confirmation
    // dialog.
    var removing by remember(app.account?.id) { mutableStateOf(false) }
    // Padding comes after verticalScroll, so the 16dp inset scrolls with the content instead of
    // framing a fixed viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The header is drawn only while an account is present; the sync status and everything
        // below it show either way.
        app.account?.let { account ->
            Text(account.name.ifBlank { account.email }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The email gets its own line only when the name took the headline, so it never
            // appears twice.
            if (account.name.isNotBlank()) Text(account.email, color = muted, fontSize = 13.sp)
        }
        // The status text comes straight from the controller and is shown even when there is no
        // account.
        Text(app.accountSyncStatus, color = muted, fontSize = 12.sp)
        // Disabled while app.busy is true; the recovery-code button below follows the same rule,
        // but Sign out does not.
        Button(onClick = { app.sync() }, enabled = !app.busy) { Text("Sync library now") }
        AccountSecuritySection(app)
        AccountSection("Reading") {
            // The subtitle is the controller's current alert status rather than fixed text.
            AccountActionRow("Library updates & alerts", app.releaseAlertStatus) { alerts = true }
        }
        LibraryTools(app)
        AccountSection("Support") {
            // Connector status, FAQ and server open local dialogs through flags; the other support
            // rows hand off to the controller.
            AccountActionRow("Connector status", "Which sources work now, with a check on this phone") { connectors = true }
            AccountActionRow("Send a suggestion", "Ideas for EvtaLio") { app.openSupport("suggestion") }
            AccountActionRow("Need help?", "Ask about a problem") { app.openSupport("help") }
            AccountActionRow("My reports", "Reports saved on this phone and their status") { app.openSupportHistory() }
            AccountActionRow("Help & FAQ", "Search Android help") { faq = true }
        }
        AppUpdatesSection(app)
        AccountSection("App") {
            AccountActionRow("Account server", app.apiBase) { server = true }
            AccountActionRow("App setup", "Notifications and library alerts on this phone") { app.openSetupChecklist() }
        }
        OutlinedButton(onClick = { app.createRecoveryCode() }, enabled = !app.busy, modifier = Modifier.fillMaxWidth()) { Text("Create recovery code") }
        OutlinedButton(onClick = { app.logout() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        // This button only raises the confirmation dialog. It stays disabled while a removal is
        // already running.
        TextButton(onClick = { removing = true }, enabled = !app.removingAccount, modifier = Modifier.fillMaxWidth()) { Text("Remove account", color = Color(0xFFE57373)) }
    }
    // Each dialog closes by clearing its own flag through the dismiss lambda.
    if (alerts) ReleaseAlertSettingsDialog(app) { alerts = false }
    // ConnectorStatusContent opens its own full-screen Dialog over Ink.
    if (connectors) ConnectorStatusScreen(app) { connectors = false }
    // Asking for help closes the FAQ first, then opens the support composer with the "help"
    // category.
    if (faq) MobileFaqScreen(onDismiss = { faq = false }, onAskForHelp = { faq = false; app.openSupport("help") })
    if (server) AccountServerDialog(app) { server = false }
    if (removing) RemoveAccountDialog(app) { removing = false }
}

/**
 * Shows an orange section title, then the rows in a column with a 4dp top gap, then a divider.
 */
@Composable
fun AccountSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Column(Modifier.fillMaxWidth().padding(top = 4.dp), content = content)
        HorizontalDivider(Modifier.padding(top = 8.dp))
    }
}

/**
 * The whole row is one click target. When it is disabled it ignores taps and greys the title.
 */
@Composable
fun AccountActionRow(title: String, subtitle: String, enabled: Boolean = true, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 10.dp)) {
        Text(title, fontSize = 15.sp, color = if (enabled) textPrimary else muted)
        // A blank subtitle drops the second line, for example when app.releaseAlertStatus or
        // app.apiBase is empty.
        if (subtitle.isNotBlank()) Text(subtitle, fontSize = 12.sp, color = muted)
    }
}

/**
 * The remembered state starts from app.apiBase. Because the dialog leaves composition on dismiss,
 * each opening shows the current server again.
 */
@Composable
private fun AccountServerDialog(app: MangaAppController, dismiss: () -> Unit) {
    // Edits stay local until Save, which calls setApiBase and then dismisses; Cancel or an outside
    // tap discards them.
    var url by remember { mutableStateOf(app.apiBase) }
    // Before saving, the dialog checks only that the text is not blank.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = { app.setApiBase(url); dismiss() }, enabled = url.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        title = { Text("Account server") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url, { url = it }, label = { Text("Service address") }, singleLine = true)
                Text("Use an HTTPS service address ending in /v1. Changing it signs you out.", color = muted, fontSize = 12.sp)
            }
        },
    )
}

/**
 * Removal needs the current password and the literal word DELETE. The match is exact and
 * case-sensitive, so "delete" or "DELETE " keeps the button disabled.
 */
@Composable
private fun RemoveAccountDialog(app: MangaAppController, dismiss: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // Holds the message that removeAccount passes back through its callback. It is cleared at the
    // start of each attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // While app.removingAccount is true, outside taps and Cancel are ignored, so the dialog stays
    // open until the controller finishes.
    AlertDialog(
        onDismissRequest = { if (!app.removingAccount) dismiss() },
        confirmButton = {
            TextButton(
                onClick = { error = null; app.removeAccount(password, confirmation) { error = it } },
                enabled = !app.removingAccount && password.isNotEmpty() && confirmation == "DELETE",
            ) { Text("Remove account") }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !app.removingAccount) { Text("Cancel") } },
        title = { Text("Remove account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("This deletes your EvtaLio account and its data on this phone.", color = muted, fontSize = 12.sp)
                OutlinedTextField(password, { password = it }, label = { Text("Current password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(confirmation, { confirmation = it }, label = { Text("Type DELETE") }, singleLine = true)
                // Shown in red under the fields only after a failed attempt has set a message.
                error?.let { Text(it, color = Color(0xFFE57373), fontSize = 12.sp) }
            }
        },
    )
}

/** The controller-driven support dialogs (compose and My reports); the shell hosts them once. */
@Composable
fun SupportDialogs(app: MangaAppController) {
    // The compose dialog is shown whenever supportCompose is non-null, and that value is passed in
    // as its context. The "manga_load" category locks the kind so it cannot be changed.
    app.supportCompose?.let { ctx ->
        SupportComposeDialog(
            visible = true,
            initialKind = app.supportCategory,
            context = ctx,
            busy = app.supportSending,
            errorMessage = app.supportError,
            lockKind = app.supportCategory == "manga_load",
            onSend = { category, message, details -> app.submitSupport(category, message, details) },
            onDismiss = { app.closeSupportCompose() },
        )
    }
    // Retry calls retrySupportReports and is disabled while a send is in flight; Close and outside
    // taps both go through closeSupportHistory.
    if (app.supportHistoryVisible) AlertDialog(
        onDismissRequest = { app.closeSupportHistory() },
        confirmButton = { TextButton(onClick = { app.closeSupportHistory() }) { Text("Close") } },
        dismissButton = { TextButton(onClick = { app.retrySupportReports() }, enabled = !app.supportSending) { Text("Retry") } },
        title = { Text("My reports") },
        text = {
            val reports = app.supportReports
            if (reports.isEmpty()) Text("No reports on this phone.", color = muted)
            else LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // clientId is the item key, so it must be unique in the list, because LazyColumn
                // rejects duplicate keys.
                items(reports, key = { it.clientId }) { report ->
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(SupportReportPolicy.categoryLabel(report.category), fontWeight = FontWeight.SemiBold)
                        // createdAt is read as epoch milliseconds and formatted as a short date
                        // and time in the device locale, after the status label and a dot.
                        Text("${report.statusLabel} · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(report.createdAt))}", color = muted, fontSize = 11.sp)
                        // The last error is shown only when it is non-blank.
                        if (report.lastError.isNotBlank()) Text(report.lastError, color = muted, fontSize = 11.sp)
                    }
                }
            }
        },
    )
}
