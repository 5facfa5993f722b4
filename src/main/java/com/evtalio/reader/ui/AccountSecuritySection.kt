/*
 * Builds the account security screen: a settings row that opens a dialog showing email
 * verification status, password reset and signed-in devices for the current account. The row's
 * open flag and the dialog's session are remembered against the account id and API base, so
 * switching either one closes or rebuilds the dialog. Inside the dialog every network call runs on
 * the composition's coroutine scope and shares one busy flag, so only one action is enabled at a
 * time. Password reset is moved into EmailRecoveryDialog, which needs only an endpoint and an
 * email.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AccountSecurity
import com.evtalio.reader.AccountSecurityClient
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.MangaAppController
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AccountSecuritySection(app: MangaAppController) {
    // The account id and API base key the open flag below, so a sign-out, an account switch or an
    // endpoint change resets it to false and the dialog closes.
    val accountKey = app.account?.id
    val endpointKey = app.apiBase
    var open by remember(accountKey, endpointKey) { mutableStateOf(false) }
    // The row receives whether an account is signed in, and its click handler only sets open.
    AccountSection("Security") { AccountActionRow("Security & devices", "Email verification, password recovery and signed-in devices", app.account != null) { open = true } }
    if (open) AccountSecurityDialog(app) { open = false }
}

@Composable
private fun AccountSecurityDialog(controller: MangaAppController, dismiss: () -> Unit) {
    val appContext = LocalContext.current
    val accountIdentity = controller.account?.id
    val endpointIdentity = controller.apiBase
    // The snapshot is captured once per account and endpoint pair; when capture yields null, the
    // LaunchedEffect below dismisses the dialog instead of loading.
    val session = remember(accountIdentity, endpointIdentity) { AccountSessionSnapshot.capture(appContext, controller.account?.id) }
    // The client is remembered without keys, so one instance serves every request for as long as
    // the dialog stays composed.
    val client = remember { AccountSecurityClient() }
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<AccountSecurity?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var signOutOthersPassword by remember { mutableStateOf("") }
    var showSignOutOthers by remember { mutableStateOf(false) }
    var showRecovery by remember { mutableStateOf(false) }
    // The busy guard stops a second load from starting while any request is running. A load error
    // is shown only while session.isCurrent() is true, and busy is cleared in finally on every
    // outcome.
    fun refresh() {
        if (!busy && session != null) scope.launch {
            busy = true
            // CancellationException is rethrown so that leaving composition cancels the load
            // quietly instead of showing a notice.
            try { state = client.load(session) }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (error: Exception) { if (session.isCurrent()) notice = error.message ?: "Could not load account security. Try Refresh." }
            finally { busy = false }
        }
    }
    // This is keyed on session, so it runs on first show and again whenever a new snapshot
    // replaces the old one.
    LaunchedEffect(session) { if (session == null) dismiss() else refresh() }
    // Tapping outside the dialog and pressing Close both call dismiss. Refresh uses the same
    // refresh() guard as the first load.
    AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(onClick = dismiss) { Text("Close") } }, dismissButton = { TextButton(onClick = { refresh() }, enabled = !busy) { Text("Refresh") } }, title = { Text("Account security") }, text = {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            notice?.let { Text(it, color = green, fontSize = 12.sp) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Nothing below is drawn until the first load succeeds, so a failed first load leaves
            // only the notice and the Refresh button.
            state?.let { loaded ->
                Text(loaded.email, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(if (loaded.verified) "Email verified" else "Email not verified yet", color = muted, fontSize = 12.sp)
                if (!loaded.verified) {
                    Text("Open the verification link in your email, then tap Refresh. It expires after one hour.", color = muted, fontSize = 12.sp)
                    // Resend uses the captured session rather than reloading, so the verified flag
                    // updates only after the user taps Refresh.
                    OutlinedButton(onClick = {
                        session?.let { current ->
                            scope.launch {
                                busy = true
                                try { client.sendVerification(current); notice = "Verification email sent." }
                                catch (cancelled: CancellationException) { throw cancelled }
                                catch (error: Exception) { notice = error.message ?: "Could not send the verification email." }
                                finally { busy = false }
                            }
                        }
                    }, enabled = !busy && loaded.mailAvailable) { Text("Resend verification") }
                }
                if (!loaded.mailAvailable) Text("Email verification and recovery are unavailable right now. Your saved recovery code still works.", color = muted, fontSize = 12.sp)
                // Reset is disabled whenever mail is unavailable, matching the message above it.
                TextButton(onClick = { showRecovery = true }, enabled = !busy && loaded.mailAvailable) { Text("Send password reset") }
                HorizontalDivider()
                Text("Signed-in devices", fontWeight = FontWeight.SemiBold)
                Text("A device can have more than one sign-in. Activity times can be a few minutes behind.", color = muted, fontSize = 11.sp)
                // Each device shows its name, an optional description of up to three lines and its
                // lastActive value. That value is parsed as an offset date-time, moved to the
                // phone's zone and formatted in the locale's short style; any parse failure shows
                // "Unknown" instead of throwing.
                loaded.devices.forEach { device -> Column(verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(device.name + if (device.current) " · This device" else "", fontSize = 13.sp, fontWeight = FontWeight.Medium); if (device.description.isNotBlank()) Text(device.description, color = muted, fontSize = 10.sp, maxLines = 3); val activity = runCatching { OffsetDateTime.parse(device.lastActive).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)) }.getOrDefault("Unknown"); Text("Last active: $activity", color = muted, fontSize = 11.sp) } }
                OutlinedButton(onClick = { showSignOutOthers = true }, enabled = !busy) { Text("Sign out other devices") }
                if (showSignOutOthers) {
                    Text("This phone stays signed in. Other phones and browsers must sign in again. Downloaded files on those devices are not remotely erased.", color = muted, fontSize = 12.sp)
                    // Input is truncated to 256 characters, so the field can never exceed the
                    // upper bound of the enable check.
                    OutlinedTextField(signOutOthersPassword, { signOutOthersPassword = it.take(256) }, Modifier.fillMaxWidth(), label = { Text("Current password") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                    // The button stays disabled until the password has 10 to 256 characters, so a
                    // 9-character entry keeps it off. Clearing the field on click also disables it
                    // until new input is typed.
                    Button(onClick = {
                        session?.let { current ->
                            // The field is cleared before the request starts so the password does not stay on screen.
                            val typedPassword = signOutOthersPassword
                            signOutOthersPassword = ""
                            scope.launch {
                                busy = true
                                // On success the state is loaded again and the
                                // panel closes. On failure the panel stays open with an empty
                                // field, so the password must be typed again.
                                try { client.signOutOthers(current, typedPassword); state = client.load(current); showSignOutOthers = false; notice = "Other devices were signed out." }
                                catch (cancelled: CancellationException) { throw cancelled }
                                catch (error: Exception) { notice = error.message ?: "Could not sign out other devices." }
                                finally { busy = false }
                            }
                        }
                    }, enabled = !busy && signOutOthersPassword.length in 10..256) { Text("Sign out other devices") }
                }
            }
        }
    })
    // The email is prefilled from the loaded state, or left empty when nothing has loaded yet.
    if (showRecovery) EmailRecoveryDialog(controller.apiBase, state?.email.orEmpty()) { showRecovery = false }
}

/**
 * Requests a reset link with only an endpoint and an email, so no signed-in session is needed. The
 * initial email seeds the field only once, because the remember call has no key. The send button
 * needs a non-busy state and an '@' in the text, and the result or error message is shown in
 * place.
 */
@Composable
fun EmailRecoveryDialog(endpoint: String, initialEmail: String = "", dismiss: () -> Unit) {
    val client = remember { AccountSecurityClient() }
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(initialEmail) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = dismiss, confirmButton = {
        TextButton(onClick = {
            scope.launch {
                busy = true
                // The same success notice appears whether or not the email matches an account.
                try { client.requestReset(endpoint, email); notice = "If that email belongs to an account, a reset link is on its way." }
                catch (cancelled: CancellationException) { throw cancelled }
                catch (error: Exception) { notice = error.message ?: "Could not send the reset link." }
                finally { busy = false }
            }
        }, enabled = !busy && email.contains('@')) { Text("Send link") }
    }, dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } }, title = { Text("Reset password") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("We'll send a link you can open in your browser. After resetting, sign in to EvtaLio again with the new password.", color = muted, fontSize = 12.sp)
            // Input is cut to 254 characters, and the keyboard is switched to the email layout.
            OutlinedTextField(email, { email = it.take(254) }, Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            notice?.let { Text(it, color = green, fontSize = 12.sp) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This text is static and is shown whether or not a request has been made.
            Text("The link expires after 60 minutes. A successful reset signs out all devices. Your library stays on your account. Create a new recovery code afterward.", color = muted, fontSize = 11.sp)
        }
    })
}
