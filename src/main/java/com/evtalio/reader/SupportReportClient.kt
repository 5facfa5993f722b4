package com.evtalio.reader

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SupportReportClient(context: Context) {
    private val applicationContext = context.applicationContext

    internal suspend fun flush(
        apiBase: String,
        user: Account,
        token: String?,
        stillCurrent: () -> Boolean = { true }
    ): List<SupportReport> = flushQueued(apiBase, user, token, null, stillCurrent)

    /**
     * Null when this session's user has no queued report with that clientId; only that one report
     * is processed.
     */
    internal suspend fun flushOne(session: AccountSessionSnapshot, clientId: String): SupportReport? =
        flushQueued(session.endpoint, session.user, session.token, clientId, session::isCurrent)
            .firstOrNull { it.clientId == clientId }

    // Only one flush runs at a time across all clients. Queued reports are delivered oldest first
    // with POST /support/reports; the account service answers with the time it received each one.
    private suspend fun flushQueued(
        apiBase: String,
        user: Account,
        token: String?,
        singleClientId: String?,
        stillCurrent: () -> Boolean
    ): List<SupportReport> = sendGate.withLock {
        withContext(Dispatchers.IO) { SupportReportStore(applicationContext).use { store ->
            val base = apiBase.trim()
            fun queuedReports() = store.list(user.id).filter {
                it.state in setOf("queued", "needs_sign_in") && (singleClientId == null || it.clientId == singleClientId)
            }
            // Without a sign-in token the reports are marked for sign-in, and the later steps are
            // skipped.
            if (stillCurrent() && token.isNullOrBlank()) {
                queuedReports().forEach { report ->
                    if (!stillCurrent()) return@withContext emptyList<SupportReport>()
                    store.update(user.id, report.clientId, "needs_sign_in", lastError = "Sign in again before sending this report.")
                }
                return@withContext store.list(user.id)
            }
            // A session that is no longer current gets an empty list. Checks inside the loops can
            // stop partway, leaving some reports already updated.
            if (!stillCurrent()) return@withContext emptyList<SupportReport>()
            // The prefix check also accepts https bases. Blank or other bases cannot be delivered
            // to, so their reports stay queued with the reason.
            if (base.isBlank() || !base.startsWith("http")) {
                queuedReports().forEach { report ->
                    if (!stillCurrent()) return@withContext emptyList<SupportReport>()
                    store.update(user.id, report.clientId, "queued", lastError = "Collector not configured")
                }
                return@withContext store.list(user.id)
            }
            // Only reports written for this account-service address are sent to it.
            for (report in store.queued(user.id, base).filter { singleClientId == null || it.clientId == singleClientId }) {
                if (!stillCurrent()) return@withContext emptyList<SupportReport>()
                try {
                    val answer = ApiClient().call(base, "/support/reports", "POST", report.payload(), token.orEmpty(), maxResponseBytes = 65_536, noStore = true)
                    store.update(user.id, report.clientId, "sent", receivedAt = answer.optLong("receivedAt", System.currentTimeMillis()))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: ApiException) {
                    // 401 waits for sign-in; a report the service refuses needs review; anything
                    // else leaves the rest queued for the next attempt.
                    when (error.code) {
                        401 -> store.update(user.id, report.clientId, "needs_sign_in", lastError = "Sign in again before sending this report.")
                        400, 409, 413, 422 -> store.update(user.id, report.clientId, "needs_attention", lastError = error.message.orEmpty())
                        else -> {
                            store.update(user.id, report.clientId, "queued", lastError = error.message.orEmpty())
                            break
                        }
                    }
                } catch (error: Exception) {
                    store.update(user.id, report.clientId, "queued", lastError = "Account service unavailable. The report will retry.")
                    break
                }
            }
            // Returns all of this user's reports, not just singleClientId, so callers filter
            // themselves.
            store.list(user.id)
        } }
    }

    companion object {
        private val sendGate = Mutex()
    }
}
