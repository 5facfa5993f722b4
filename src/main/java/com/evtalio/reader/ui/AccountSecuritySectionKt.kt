/*
 * Holds fixed English captions as composable lambdas kept in top-level values, so callers can pass
 * them straight into Compose slots. Those typed RowScope.() -> Unit fit row-scoped content slots
 * such as a button's, while the plain () -> Unit ones fit receiver-less slots such as a title or a
 * text-field label.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeTextButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val refreshTextButton: @Composable RowScope.() -> Unit = {
    Text("Refresh")
}

internal val securityHeaderText: @Composable () -> Unit = {
    Text("Security & devices")
}

internal val sendVerificationEmailText: @Composable RowScope.() -> Unit = {
    Text("Send verification email")
}

internal val resetPasswordTextButton: @Composable RowScope.() -> Unit = {
    Text("Reset password by email")
}

internal val signOutOtherDevicesText: @Composable RowScope.() -> Unit = {
    Text("Sign out other devices")
}

internal val currentPasswordLabel: @Composable () -> Unit = {
    Text("Current password")
}

internal val confirmSignOutText: @Composable RowScope.() -> Unit = {
    Text("Confirm sign out")
}

internal val sendResetLinkText: @Composable RowScope.() -> Unit = {
    Text("Send reset link")
}

internal val closeDialogTextButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}

/**
 * Same caption as resetPasswordTextButton, but with no RowScope receiver, so this one fits a label
 * slot instead.
 */
internal val resetPasswordLabel: @Composable () -> Unit = {
    Text("Reset password by email")
}

internal val accountEmailLabel: @Composable () -> Unit = {
    Text("Account email")
}
