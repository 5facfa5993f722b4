/*
 * Sends a verification through the client with busy held true, then shows the returned text, or
 * the error message only while the session snapshot still reports current.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import com.evtalio.reader.AccountSecurityClient
import com.evtalio.reader.AccountSessionSnapshot
import java.util.concurrent.CancellationException

internal suspend fun accountSecurityDialogSendVerification(
    client: AccountSecurityClient,
    session: AccountSessionSnapshot,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    busy.value = true
    try {
        message.value = client.sendVerification(session)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the general catch below.
        throw e
    } catch (e: Exception) {
        if (session.isCurrent()) message.value = e.message
    } finally {
        busy.value = false
    }
}
