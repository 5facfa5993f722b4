package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MangaAppController {
    private var pendingUndoOwner: String? = null
    private val context: Context
    private val scope: CoroutineScope
    private val settings: SharedPreferences
    private val session: SecureSession
    private val api: ApiClient
    private val readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite>
    private var token: String? = null
    private var foregroundSession: AccountSessionSnapshot? = null

    private fun runBusy(block: suspend () -> Unit) {
        scope.launch {
            setBusy(true)
            try {
                block()
            } catch (caught: CancellationException) {
                throw caught
            } catch (error: Exception) {
                notice = error.message ?: "Something could not complete. Try again."
            } finally {
                setBusy(false)
            }
        }
    }

    private fun runDownloadPreparation(owner: String, block: suspend () -> Unit) {
        if (owner in deletingDownloadOwners) {
            notice = "Wait for download removal to finish."
            return
        }
        val job = scope.launch(start = CoroutineStart.LAZY) {
            setBusy(true)
            try {
                block()
            } catch (caught: CancellationException) {
                throw caught
            } catch (error: Exception) {
                notice = error.message ?: "Could not prepare the download."
            } finally {
                setBusy(false)
            }
        }
        downloadPreparations.getOrPut(owner) { linkedSetOf() }.add(job)
        job.invokeOnCompletion { downloadPreparations[owner]?.remove(job) }
        job.start()
    }

    fun dismissNotice(expected: String? = notice) {
        if (notice == expected) {
            notice = null; setPendingUndoId(null); pendingUndoOwner = null
        }
    }

    fun setApiBase(url: String) {
        runCatching {
            val parsed = URI(url.trim())
            require(
                parsed.scheme == "https" && parsed.host != null &&
                    parsed.userInfo == null && parsed.query == null &&
                    parsed.fragment == null && parsed.path.trimEnd(*charArrayOf('/')).endsWith("/v1")
            ) { "Use an HTTPS service address ending in /v1." }
            if (account != null) logout()
            readerProgressWriter.invalidate()
            setApiEndpoint(url.trim().trimEnd(*charArrayOf('/')))
            settings.edit().putString("apiBase", apiBase).apply()
            notice = "Account service address saved."
        }.onFailure { notice = it.message }
    }

    fun register(email: String, password: String, name: String) =
        authenticate(
            "/auth/register",
            JSONObject().put("email", email.trim()).put("password", password).put("name", name.trim())
        )

    fun login(email: String, password: String) =
        authenticate("/auth/login", JSONObject().put("email", email.trim()).put("password", password))

    internal suspend fun reconnectAccount(owner: String, endpoint: String, password: String) {
        val current = checkNotNull(account)
        val priorToken = token
        val marker = session.recordMarker()

        // True while the account, service address, token and stored session are unchanged since the start.
        fun sameSession() =
            current.id == owner && account === current &&
                apiBase == endpoint && token == priorToken &&
                session.recordMarker() == marker && !removingAccount

        check(sameSession())
        // A stored session must still be the current foreground session for this owner.
        marker?.let {
            val foreground = animeSession(owner, endpoint)
            check(foreground?.isCurrent() == true && sameSession())
        }
        val response = api.call(
            endpoint, "/auth/login", "POST",
            JSONObject().put("email", current.email).put("password", password)
        )
        val nextAccount = Account.fromJson(response.getJSONObject("user"))
        val nextToken = response.getString("token")
        check(
            sameSession() &&
                nextAccount.id == owner && nextToken.length in 20..200
        )
        foregroundSession = AccountSessionSnapshot.persist(context, nextAccount, nextToken, endpoint)
        token = nextToken; account = nextAccount
        AccountSyncScheduler.request(context)
        reconcileAutomaticAlerts(owner, endpoint)
    }

    companion object {
        private val downloadPreparations = mutableMapOf<String, MutableSet<Job>>()
        private val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    }

}
