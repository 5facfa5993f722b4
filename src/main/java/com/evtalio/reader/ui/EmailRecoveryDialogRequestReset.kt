/*
 * Requests a reset for the email's current value at the given endpoint, showing the returned text
 * or an error while busy is true.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSecurityClient
import java.util.concurrent.CancellationException

internal suspend fun emailRecoveryDialogRequestReset(
    client: AccountSecurityClient,
    endpoint: String,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    busy.value = true
    try {
        message.value = client.requestReset(endpoint, email.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // This catch has no session check, and a null exception message falls back to fixed text.
        message.value = e.message ?: "Could not request a reset. Try again later."
    } finally {
        busy.value = false
    }
}
