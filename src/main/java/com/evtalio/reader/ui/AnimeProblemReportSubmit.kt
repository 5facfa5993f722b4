/*
 * Saves an anime problem report on this phone on the IO dispatcher, then tries to deliver queued
 * reports and tells the dialog whether this report was sent or is waiting to retry. The submitted
 * and error callbacks are only reached while the session is still current. busy is always cleared
 * at the end.
 */
package com.evtalio.reader.ui

import android.content.Context

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.SupportReportClient
import com.evtalio.reader.SupportReportContext
import com.evtalio.reader.SupportReportStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAnimeProblemReport(
    context: Context?,
    session: AccountSessionSnapshot,
    category: String,
    message: String,
    details: SupportReportContext,
    submitted: (String) -> Unit,
    error: (String) -> Unit,
    busy: (Boolean) -> Unit
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            // A stale session throws here. The generic catch below then returns without calling
            // error.
            if (!session.isCurrent()) throw IllegalStateException("Check failed.")
            // use closes the store once the report is queued. saved keeps the queued entry so its
            // clientId can be matched after the flush.
            SupportReportStore(context!!).use {
                it.queue(
                    session.user.id,
                    session.endpoint,
                    category,
                    message,
                    details
                )
            }
        }
        val states = SupportReportClient(context!!).flush(
            session.endpoint,
            session.user,
            session.token,
            session::isCurrent
        )
        // Results only reach the dialog while the reporting session is still active.
        if (!session.isCurrent()) return
        // Only a state with this report's clientId and state "sent" counts as delivered. No match,
        // or any other state, gives the saved-for-retry message.
        val delivered = states.any {
            it.clientId == saved.clientId && it.state == "sent"
        }
        submitted(
            if (delivered) {
                "Your report reached the account service. You can find it in Account \u2192 Suggestions & help. This does not confirm a human review or reply."
            } else {
                "Your report is saved on this phone and will retry when a connection is available. Find it in Account \u2192 Suggestions & help."
            }
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine can stop. Without this, the generic catch
        // would swallow it and show an error.
        throw e
    } catch (e: Exception) {
        if (!session.isCurrent()) return
        // A fixed text is used when the exception has no message.
        error(e.message ?: "Could not save the report. Try again.")
    } finally {
        // This runs on every path, including both early returns, so busy is never left set.
        busy(false)
    }
}
