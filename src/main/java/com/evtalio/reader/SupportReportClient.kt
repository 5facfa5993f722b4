package com.evtalio.reader

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SupportReportClient(context: Context) {
    private val applicationContext = context.applicationContext

    suspend fun flush(
        apiBase: String,
        user: Account,
        token: String,
        stillCurrent: () -> Boolean = { true }
    ): List<SupportReport> = flushQueued(apiBase, user, token, null, stillCurrent)

    /**
     * Null when this session's user has no queued report with that clientId; only that one report
     * is processed.
     */
    internal suspend fun flushOne(session: AccountSessionSnapshot, clientId: String): SupportReport? =
        flushQueued(session.endpoint, session.user, session.token, clientId, session::isCurrent)
            .firstOrNull { it.clientId == clientId }

    // Only one flush runs at a time across all clients.
    private suspend fun flushQueued(
        apiBase: String,
        user: Account,
        token: String,
        singleClientId: String?,
        stillCurrent: () -> Boolean
    ): List<SupportReport> = sendGate.withLock {
        withContext(Dispatchers.IO) {
            val base = apiBase.trim()
            // Reports for accounts below authVersion 2 on a non-local endpoint are marked for
            // sign-in, and the later steps are skipped.
            if (stillCurrent() && user.authVersion < 2 && !base.isSupportLocalEndpoint()) {
                val target = singleClientId
                queuedReports()
                    .filter { it.owner == user.key && (target == null || it.clientId == target) }
                    .forEach { report ->
                        if (!stillCurrent()) return@withContext emptyList<SupportReport>()
                        persistReport(report.markNeedsSignIn("Sign in again before sending this report."))
                    }
                return@withContext queuedReports().filter { it.owner == user.key }
            }
            // A session that is no longer current gets an empty list. Checks inside the loops can
            // stop partway, leaving some reports already updated.
            if (!stillCurrent()) return@withContext emptyList<SupportReport>()
            // The prefix check also accepts https bases. Blank or other bases turn the report into
            // a draft.
            if (base.isBlank() || !base.startsWith("http")) {
                val target = singleClientId
                queuedReports()
                    .filter { it.owner == user.key && (target == null || it.clientId == target) }
                    .forEach { report ->
                        if (!stillCurrent()) return@withContext emptyList<SupportReport>()
                        persistReport(report.copy(state = "draft", lastError = "Collector not configured"))
                    }
            }
            // Returns all of this user's reports, not just singleClientId, so callers filter
            // themselves.
            queuedReports().filter { it.owner == user.key }
        }
    }

    companion object {
        private val sendGate = Mutex()
    }
}
