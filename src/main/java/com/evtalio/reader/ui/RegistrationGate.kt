/*
 * Shows a full-screen sign-in and registration form that only calls into `MangaAppController` and
 * reads its `busy`, `notice`, `account` and `apiBase` state. Input goes into local Compose state,
 * and `formEnabled` decides whether `submit` may start `register` or `login`. After an attempt, a
 * `LaunchedEffect` watches the controller until the work finishes. If no account resulted, it
 * copies the controller's notice into the local status line as an error. Two dialogs handle
 * email-access help and password recovery. Closing the password recovery dialog switches the form
 * to login mode and shows any notice as neutral information.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtalio.reader.MangaAppController

@Composable
fun RegistrationGate(controller: MangaAppController) {
    // The form starts in registration mode. Mode, display name and email use `rememberSaveable`,
    // so they survive activity recreation; the later fields use plain `remember` and reset.
    var registering = rememberSaveable { mutableStateOf(true) }
    var displayName = rememberSaveable { mutableStateOf("") }
    var email = rememberSaveable { mutableStateOf("") }
    // The password uses plain `remember`, so it is never written into saved instance state and is
    // empty again after recreation.
    var password = remember { mutableStateOf("") }
    // True only between a submit from this screen and the moment the effect below handles its
    // outcome; the mode chips and the recovery link also reset it.
    var registrationAttemptActive = remember { mutableStateOf(false) }
    var statusMessage = remember { mutableStateOf<String?>(null) }
    // Defaults to error styling. Only the recovery dialog's dismiss handler sets it to false, and
    // the next failed attempt sets it back to true.
    var statusIsError = remember { mutableStateOf(true) }
    var recoveryOpen = remember { mutableStateOf(false) }
    var emailRecoveryOpen = remember { mutableStateOf(false) }

    // Password must be 10..256 characters; a display name is only required when registering.
    val formEnabled = !controller.busy &&
        email.value.isNotBlank() &&
        password.value.length in 10..256 &&
        (!registering.value || displayName.value.trim().isNotEmpty()) &&
        controller.apiBase.isNotBlank()

    // Checks `formEnabled` again because the keyboard Done action calls this even while the button
    // is disabled. Example: a 9-character password returns here without contacting the controller.
    fun submit() {
        if (!formEnabled) return
        // Dismisses the current notice and clears the local message first, so that a notice left
        // over from an earlier action is not reported as this attempt's result.
        controller.dismissNotice()
        statusMessage.value = null
        registrationAttemptActive.value = true
        if (registering.value) {
            // Email and display name are trimmed before sending, but the password is sent as
            // typed. Spaces therefore count toward its 10-character minimum.
            controller.register(email.value.trim(), password.value, displayName.value.trim())
        } else {
            controller.login(email.value.trim(), password.value)
        }
    }

    // Once an attempt finishes without an account, show the controller's notice as an error.
    LaunchedEffect(registrationAttemptActive.value, controller.busy, controller.notice, controller.account?.id) {
        // Runs again whenever any key changes. It acts only once the attempt is over (`busy` is
        // false) and no account exists. If the notice is still null, the attempt stays active, so
        // a notice that arrives later still triggers this block.
        if (registrationAttemptActive.value && !controller.busy && controller.account == null) {
            controller.notice?.let {
                statusMessage.value = it
                statusIsError.value = true
                // Clearing the flag stops the same notice from being handled twice. It also means
                // notices unrelated to a submit are not shown as form errors.
                registrationAttemptActive.value = false
            }
        }
    }

    // System-bar and keyboard insets are applied to the outer box, so the scrolling column stays
    // clear of the status bar, navigation bar and on-screen keyboard.
    Box(
        Modifier.fillMaxSize().background(ink).statusBarsPadding().navigationBarsPadding().imePadding(),
    ) {
        // `widthIn(max = 520.dp)` comes before `fillMaxWidth`, so the form fills narrow screens
        // but is capped and centred on wide ones. Vertical scroll keeps every field reachable
        // while the keyboard takes space.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BrandLockup(markSize = 60.dp, wordmarkSize = 26.sp, tagline = "Your library. Your reading journey.")
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(if (registering.value) "Create your account" else "Welcome back", fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Create an account or sign in to use EvtaLio and keep your library, bookmarks and reading progress together.",
                    color = muted,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }

            // Shown in green only when the controller holds a removal confirmation; otherwise
            // nothing is drawn.
            controller.accountRemovalConfirmation?.let {
                Text(it, color = green, fontSize = 13.sp, lineHeight = 19.sp)
            }
            Text(
                "Library refresh turns on after sign-in. Chapter alerts and Google hosted push turn on when Android notifications are allowed and their requirements are met. Google Firebase registers this app installation with your hosted account. Saved Off choices are kept. Change these in Account → Reading → Library updates & alerts.",
                color = muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )

            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = panel,
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both chips are disabled while busy, so the mode cannot change during a
                        // request. Switching mode drops any pending attempt and local message but
                        // leaves the controller's notice alone.
                        FilterChip(
                            selected = registering.value,
                            onClick = {
                                registering.value = true
                                registrationAttemptActive.value = false
                                statusMessage.value = null
                            },
                            label = { Text("Register") },
                            modifier = Modifier.weight(1f),
                            enabled = !controller.busy,
                        )
                        FilterChip(
                            selected = !registering.value,
                            onClick = {
                                registering.value = false
                                registrationAttemptActive.value = false
                                statusMessage.value = null
                            },
                            label = { Text("Login") },
                            modifier = Modifier.weight(1f),
                            enabled = !controller.busy,
                        )
                    }

                    // The display name field is removed in login mode, but its value stays in
                    // state and reappears when switching back to Register.
                    if (registering.value) {
                        OutlinedTextField(
                            value = displayName.value,
                            onValueChange = { displayName.value = it.take(100) },
                            label = { Text("Display name") },
                            singleLine = true,
                            enabled = !controller.busy,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it.take(254) },
                        label = { Text("Email address") },
                        singleLine = true,
                        enabled = !controller.busy,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it.take(256) },
                        label = { Text("Password") },
                        singleLine = true,
                        enabled = !controller.busy,
                        visualTransformation = PasswordVisualTransformation(),
                        supportingText = { Text("At least 10 characters") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Uses the theme's error color for failed attempts and the muted color for
                    // informational messages from the recovery flow.
                    statusMessage.value?.let {
                        Text(
                            it,
                            color = if (statusIsError.value) MaterialTheme.colorScheme.error else muted,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    }

                    // The button shares the same `submit` path as the keyboard Done action, and
                    // its enabled state mirrors `formEnabled` exactly.
                    Button(
                        onClick = ::submit,
                        enabled = formEnabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // While busy, a small spinner is drawn before the label, with a spacer
                        // between them.
                        if (controller.busy) {
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(9.dp))
                        }
                        Text(
                            when {
                                // The busy label takes precedence over both mode labels, so it
                                // shows during either request.
                                controller.busy -> "Please wait…"
                                registering.value -> "Create account"
                                else -> "Sign in"
                            },
                        )
                    }

                    // Both help links appear only in login mode.
                    if (!registering.value) {
                        TextButton(
                            onClick = { emailRecoveryOpen.value = true },
                            enabled = !controller.busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Need help accessing your email address?") }
                        // Before opening recovery, this clears the controller notice, the local
                        // message and any pending attempt. Any notice present when the dialog
                        // closes therefore comes from recovery, not from an earlier sign-in.
                        TextButton(
                            onClick = {
                                controller.dismissNotice()
                                statusMessage.value = null
                                registrationAttemptActive.value = false
                                recoveryOpen.value = true
                            },
                            enabled = !controller.busy,
                            contentPadding = PaddingValues(horizontal = 0.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Account password recovery") }
                    }
                }
            }

            Text(
                "Registration and first sign-in need a reachable account server. Once signed in on this phone, your saved session lets you reopen EvtaLio and read downloaded chapters offline.",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Text(
                "Sign in to your hosted EvtaLio account over the internet. The same account works on Android and webreader.example.",
                color = muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }

        if (emailRecoveryOpen.value) {
            // Passes the server base, the email currently typed and a close callback; nothing in
            // the form changes when it closes.
            EmailRecoveryDialog(
                controller.apiBase,
                email.value,
                { emailRecoveryOpen.value = false },
            )
        }
        // On close, the form switches to login mode and clears the password so the user signs in
        // with the new credentials.
        if (recoveryOpen.value) RecoveryDialog(controller) {
            recoveryOpen.value = false
            registering.value = false
            password.value = ""
            // The recovery notice is shown with neutral styling. If there is no notice, the status
            // line stays empty because it was cleared when the dialog opened.
            controller.notice?.let {
                statusMessage.value = it
                statusIsError.value = false
            }
        }
    }
}
