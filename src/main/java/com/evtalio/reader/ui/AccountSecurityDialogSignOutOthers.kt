/*
 * Signs out other sessions using the entered text, then reloads the security state and clears the
 * confirmation flag, with busy held true throughout and cleared in finally.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSecurity
import com.evtalio.reader.AccountSecurityClient
import com.evtalio.reader.AccountSessionSnapshot
import java.util.concurrent.CancellationException

internal suspend fun accountSecurityDialogSignOutOthers(
    client: AccountSecurityClient,
    session: AccountSessionSnapshot,
    entered: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    security: MutableState<AccountSecurity?>,
    confirmSignOut: MutableState<Boolean>
) {
    busy.value = true
    try {
        message.value = client.signOutOthers(session, entered)
        // Runs only after signOutOthers succeeds; a failure in either call skips the later steps,
        // so the confirmation stays open.
        security.value = client.load(session)
        confirmSignOut.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (session.isCurrent()) message.value = e.message
    } finally {
        busy.value = false
    }
}
