package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.SourceEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MangaAppController(app: Context) {
    companion object

    private val context = app.applicationContext
    /**
     * SupervisorJob keeps one failing launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var syncLater: Job? = null
    private val store = LocalStore(app)
    private val readerProgressWriter = ReaderProgressWriter(
        scope,
        ReaderProgressPersistence(store)
    )
    private val session = SecureSession(app)
    private val api = ApiClient()
    private val engine = SourceEngine(app)
    private var token = ""
    private var foregroundSession: AccountSessionSnapshot? = AccountSessionSnapshot.capture(app)

    private fun authenticate(path: String, body: JSONObject) = runBusy {
        setAccountRemovalConfirmation(null)
        val base = apiBase
        val response = api.call(base, path, "POST", body)
        // The response belongs to `base`; fail if the endpoint changed meanwhile.
        check(apiBase == base) { "Check failed." }
        val user = Account.fromJson(response.getJSONObject("user"))
        val signedInToken = response.getString("token")
        // A sign-in can replace an already-active account; tear the outgoing one down.
        account?.let { previous ->
            if (previous.id != user.id) {
                // token still holds the outgoing account's credential here; it is replaced only
                // after setAccount below.
                ReleaseCheckFeedback.clearOwner(accountId)
                session.clear()
                PushRegistrationManager.signOut(context, apiBase, token)
            }
        }
        // A new credential starts a new reading scope. Drop the previous account's
        // pending progress saves and reader state.
        readerProgressWriter.invalidate()
        DownloadService.cancelAccount(accountId)
        setReaderOpen(false)
        setActiveTitle(null)
        setActiveChapter(null)
        setReaderPages(emptyList())
        foregroundSession = AccountSessionSnapshot.persist(
            context,
            user,
            signedInToken,
            base
        )
        // Commit the owner/credential as one view update, without the previous library.
        clearVisibleLibrary()
        setAccount(user)
        token = signedInToken
        AccountSyncScheduler.request(context)
        reconcileAutomaticAlerts(user.id, apiBase)
        refresh()
        setNotice("Signed in as ${user.name}. Your account library is ready.")
        syncInternal()
    }

    private fun resetSignedInState() {
        syncLater?.cancel()
        clearVisibleLibrary()
        setAccount(null)
        token = ""
        foregroundSession = null
        setReaderOpen(false)
        setReaderPages(emptyList())
        setActiveTitle(null)
        setActiveChapter(null)
        AccountSyncScheduler.reconcile(context)
        ReleaseAlertScheduler.reconcile(context)
        PushRegistrationScheduler.request(context)
        refresh()
    }

    fun logout() {
        // Stop pending reader progress saves for the account being removed.
        readerProgressWriter.invalidate()
        ReleaseCheckFeedback.clearOwner(accountId)
        // Capture the credential and endpoint now, because resetSignedInState blanks token before
        // the revoke runs.
        val currentToken = token
        val currentEndpoint = apiBase
        DownloadService.cancelAccount(accountId)
        // Clear the stored session first. The best-effort revoke below sends the
        // credential captured above.
        session.clear()
        PushRegistrationManager.signOut(context, currentEndpoint, currentToken)
        resetSignedInState()
        // An empty token means there is no server session to revoke. Revoke failures are
        // swallowed, so logout never fails on the network.
        if (currentToken.isNotEmpty()) {
            scope.launch {
                runCatching { api.call(currentEndpoint, "/auth/logout", "POST", token = currentToken) }
            }
        }
        setNotice("Signed out. Account downloads remain private until you sign in again.")
    }

    internal fun removeAccount(
        password: String,
        confirmation: String,
        onFailure: (String) -> Unit
    ) {
        // Ignored while busy, with an empty password, or unless the confirmation is exactly
        // "DELETE", which is case-sensitive.
        if (busy || password.isEmpty() || confirmation != "DELETE") return
        val current = account ?: return
        val durableSession = AccountSessionSnapshot.capture(context, current.id)
        // The stored session must belong to this account and be bound to the current endpoint, or
        // the removal would target a different server or account.
        if (durableSession == null || durableSession.endpoint != apiBase) {
            onFailure("Your account changed. Sign in to EvtaLio again.")
            return
        }
        val accountId = current.id
        scope.launch {
            try {
                removeAccountTask(
                    accountId,
                    promptGeneration = durableSession.generation,
                    password = password,
                    confirmation = confirmation
                )
            } catch (t: CancellationException) {
                // Rethrow so coroutine cancellation propagates instead of reaching onFailure as an
                // error.
                throw t
            } catch (t: Throwable) {
                onFailure(t.message ?: "Check failed.")
            }
        }
    }

    fun useDeviceLibrary() {
        if (account != null) logout()
        setNotice("Device library: bookmarks and progress stay on this phone. Sign in for account sync.")
    }

    fun sync() {
        scope.launch {
            try {
                val report = syncInternal()
                if (account != null) {
                    setNotice(
                        if (report?.complete == true && store.dirty(accountId).isEmpty()) {
                            "Library and reading progress synced."
                        } else {
                            "Saved on this device. Pending account changes will retry; check sync status before uninstalling."
                        }
                    )
                }
            } catch (t: CancellationException) {
                // Rethrow so cancellation is not shown as a sync failure.
                throw t
            } catch (t: Exception) {
                setNotice("Saved on this device. Account sync will retry: ${t.message}")
            }
        }
    }

    private fun scheduleSync(requestBackgroundJob: Boolean = true) {
        // Debounce: each call replaces the pending run, so a burst of changes triggers one sync
        // 1.8 s after the last call.
        syncLater?.cancel()
        if (account == null) return
        if (requestBackgroundJob) {
            AccountSyncScheduler.request(context)
        }
        syncLater = scope.launch {
            delay(1_800)
            // Errors are dropped here; this delayed run shows no notice.
            runCatching { syncInternal() }
        }
    }

    private suspend fun syncInternal(): SyncResult? {
        // Returns null when signed out; sync() then shows no notice.
        val signedIn = account ?: return null
        val report = try {
            // Messages are tagged with the account captured at start, even if they arrive after a
            // sign-out or switch.
            LibrarySyncEngine(context).sync(signedIn.id) { message ->
                scope.launch { reportSyncMessage(signedIn, message) }
            }
        } catch (t: Throwable) {
            // Flush and reconcile even when the sync throws, then rethrow.
            if (account?.id == signedIn.id) {
                flushSupportReports()
            }
            refresh()
            throw t
        }
        // Flush support reports only while the same account is still signed in.
        if (account?.id == signedIn.id) {
            flushSupportReports()
        }
        refresh()
        return report
    }
}
