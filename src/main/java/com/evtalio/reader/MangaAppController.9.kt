package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.SourceException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MangaAppController(context: Context) {
    internal val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val session = SecureSession(this.context)
    internal val store = LocalStore(this.context, session)
    private val releasePreferences = ReleaseAlertPreferences(this.context)
    private var foreground = false
    private var foregroundSyncJob: Job? = null

    private var releaseStatusJob: Job? = null
    private var releaseStatusGeneration = 0L
    private var releaseStatusPending = false
    internal var accountSyncStatusGeneration = 0L
    private var accountSyncStatusJob: Job? = null
    internal var supportReportsGeneration = 0L
    private var supportReportsJob: Job? = null

    internal fun refreshAccountSyncStatus() {
        // The generation is bumped before cancelling, so a job that finishes despite cancel still
        // fails the check below.
        val generation = ++accountSyncStatusGeneration
        accountSyncStatusJob?.cancel()
        if (account == null) {
            accountSyncStatus = "Saved on this device · Export a library backup before uninstalling."
            return
        }
        // Account and endpoint are captured up front so the background call and the staleness
        // check use the same values.
        val accountLocalId = accountId
        val endpoint = apiBase
        accountSyncStatusJob = scope.launch {
            val status = withContext(Dispatchers.IO) {
                runCatching {
                    RemoteClient(store, endpoint).getAccountSyncStatus(accountLocalId)
                }.fold(
                    onSuccess = { remote ->
                        store.recordAccountSyncStatusFromCurrentThread(accountLocalId, remote)
                    },
                    onFailure = {
                        store.recordAccountSyncFailure(accountLocalId)
                    }
                )?.let(AccountSyncCopy::status)
                    ?: AccountSyncCopy.localFailure
            }
            // The result is dropped if a newer refresh started or the account or endpoint changed
            // during the network call.
            if (generation == accountSyncStatusGeneration &&
                accountLocalId == account?.id &&
                endpoint == apiBase
            ) accountSyncStatus = status
        }
    }

    internal fun requestForegroundSync() {
        if (
            !ForegroundSyncPolicy.eligible(
                appForegrounded = foreground,
                signedIn = account != null,
                internetValidated = hasInternet,
                synchronizationRunning = foregroundSyncJob?.isActive == true
            )
        ) return
        // Sync failures are swallowed here; the eligibility check above prevents a second job from
        // starting while one is active.
        foregroundSyncJob = scope.launch { runCatching { syncInternal() } }
    }

    fun onAppForegrounded() {
        foreground = true
        hasInternet = connectionValidated()
        reconcileAutomaticAlerts()
        requestForegroundSync()
    }

    fun onAppBackgrounded() {
        foreground = false
        if (account != null) {
            AccountSyncScheduler.request(context)
            PushRegistrationScheduler.request(context)
        }
    }

    fun openSetupChecklist() { if (account != null) setupChecklistRequested = true }
    fun closeSetupChecklist() { setupChecklistRequested = false }
    fun previewPreviousDeviceLibrary() {
        account?.id?.let { runBusy { previewPreviousDeviceLibraryBody(it, this) } }
    }
    fun saveReleaseAlerts(value: ReleaseAlertSettings, choices: ReleaseAlertChoiceChanges = ReleaseAlertChoiceChanges.ALL) {
        val selectedAccount = account ?: return
        val session = AccountSessionSnapshot.capture(context, selectedAccount.id)
        // Saving is refused unless the captured session still targets the current endpoint and is
        // current.
        if (session == null || session.endpoint != apiBase || !session.isCurrent()) return
        runCatching { releasePreferences.save(value, choices, selectedAccount.id, session.endpoint) }
            .onSuccess {
                releaseAlertSettings = it
                // With push turned off, local registration is dropped before the scheduler is
                // asked to reconcile it.
                if (!releaseAlertSettings.pushEnabled) PushRegistrationManager.disableLocally(context)
                PushRegistrationScheduler.request(context)
                ReleaseAlertScheduler.reconcile(context)
                refreshReleaseAlertStatus()
                notice = "Library update and alert settings saved."
            }.onFailure {
                // A failure is reported only if the session it belongs to is still current.
                if (session.isCurrent()) notice = it.message ?: "Could not save chapter alert settings. Try again."
            }
    }

    fun reconcileAutomaticAlerts(expectedOwner: String? = null, expectedEndpoint: String? = null) {
        val current = account ?: return
        if (expectedOwner != null && expectedOwner != current.id) return
        if (expectedEndpoint != null && expectedEndpoint != apiBase) return
        ReleaseAlertScheduler.reconcile(context)
        refreshReleaseAlertStatus()
    }

    fun checkReleaseAlertsNow() {
        notice = null
        if (account == null) {
            ReleaseCheckFeedback.finished("device", "Sign in before checking your account library.")
            return
        }
        ReleaseCheckFeedback.queued(accountId)
        ReleaseAlertScheduler.requestCheck(context, accountId)
    }

    fun refreshReleaseAlertStatus() {
        // While a read is in flight, further calls only set a flag that the running job checks
        // after its read.
        if (releaseStatusJob?.isActive == true) {
            releaseStatusPending = true
            return
        }
        val generation = ++releaseStatusGeneration
        releaseStatusJob = scope.launch {
            try {
                releaseStatusPending = false
                var selectedAccount = account?.id
                var endpoint = apiBase
                var snapshot = withContext(Dispatchers.IO) {
                    releaseAlertSnapshot(selectedAccount, endpoint, this@MangaAppController)
                }
                do {
                    val current = snapshot
                    // Any change of generation, account or endpoint while the read ran makes this
                    // snapshot stale, so the loop stops without applying it.
                    if (generation != releaseStatusGeneration || selectedAccount != account?.id || endpoint != apiBase) break
                    // A refresh requested during the read, or a session that is no longer current,
                    // skips applying this snapshot because a newer read follows or the owner
                    // changed.
                    if (!releaseStatusPending && current != null && current.session?.isCurrent() != false) {
                        releaseAlertSettings = current.settings
                        releaseAlertDesiredSettings = current.desired
                        releaseAlertStatus = current.status
                        pushStatus = current.push
                        notificationSetupWanted = current.wantsNotifications
                    }
                    // Requests that arrive while a read is running are merged into one extra read,
                    // not one read per request.
                    if (!releaseStatusPending) break
                    releaseStatusPending = false
                    selectedAccount = account?.id
                    endpoint = apiBase
                    snapshot = withContext(Dispatchers.IO) { releaseAlertSnapshot(selectedAccount, endpoint, this@MangaAppController) }
                } while (true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; only other failures are
                // swallowed.
                throw error
            } catch (_: Exception) {
                // Keep the current state if the snapshot read fails.
            } finally {
                // A newer job may already be stored here, so only the job of the same generation
                // clears the field.
                if (generation == releaseStatusGeneration) releaseStatusJob = null
            }
        }
    }

    fun handleReleaseNotification(owner: String, id: String) {
        // Alerts for a different account are not opened, so another user's library entry is never
        // shown.
        if (owner != accountId) {
            notice = "Sign in to the matching account to open this chapter alert."
            return
        }
        notificationLibraryEntry = store.entry(owner, id)
        if (notificationLibraryEntry == null) {
            notice = "This title is no longer in your library."
        }
    }

    fun dismissNotificationLibraryEntry() { notificationLibraryEntry = null }
    internal fun refreshSupportReports() {
        val generation = ++supportReportsGeneration
        supportReportsJob?.cancel()
        val selectedAccount = accountId
        val endpoint = apiBase
        supportReportsJob = scope.launch {
            val load = withContext(Dispatchers.IO) {
                val state = session.accountState(selectedAccount)
                if (state.isEmpty) AccountListResult("") else runCatching { RemoteClient(store, endpoint).listSupportReports(selectedAccount!!) }.getOrElse { AccountListResult("We could not load your support history on this device.") }
            }
            // The same staleness test runs again inside the account-state block, because state can
            // change between the two points.
            if (generation != supportReportsGeneration || selectedAccount != accountId || endpoint != apiBase) return@launch
            session.accountState(selectedAccount).use { _ ->
                if (generation != supportReportsGeneration || selectedAccount != accountId || endpoint != apiBase) return@use
                supportReports = load.items
                supportReportsStatus = load.status
                store.cacheV2SupportReports(selectedAccount, load)
            }
        }
    }

    fun openSupport(category: String = "suggestion") {
        // Any category outside the policy list falls back to "suggestion".
        supportCategory = category.takeIf { it in SupportReportPolicy.categories } ?: "suggestion"
        supportError = null
        supportCompose = SupportReportContext()
    }
    fun openSupportHistory() { refreshSupportReports(); supportHistoryVisible = true }
    fun closeSupportHistory() { supportHistoryVisible = false }
    fun closeSupportCompose() { supportCompose = null; supportError = null }

    private fun loadProblem(
        manga: MangaTitle?,
        chapter: MangaChapter?,
        failure: Throwable? = null
    ) = SupportReportContext(
        mangaTitle = manga?.title.orEmpty(),
        source = manga?.source.orEmpty(),
        chapterTitle = chapter?.title.orEmpty(),
        sourceUrl = chapter?.url ?: manga?.url.orEmpty(),
        statusCode = (failure as? SourceException)?.statusCode,
        clientMessage = failure?.message.orEmpty()
    ).sanitized()

    fun reportTitleProblem(manga: MangaTitle, chapter: MangaChapter? = null) {
        supportCategory = "manga_load"
        supportError = null
        supportCompose = loadProblem(manga, chapter)
    }

    fun reportReaderProblem(page: Int? = null, error: String = "") {
        supportCategory = "manga_load"
        supportError = null
        supportCompose = loadProblem(activeTitle, activeChapter).copy(
            clientMessage = (page?.let { "Page ${it + 1}: " }.orEmpty() + error).take(800)
        ).sanitized()
    }

    fun reportLastLoadProblem() {
        lastLoadFailure?.let { refusal ->
            supportCategory = "manga_load"
            supportError = null
            supportCompose = refusal
        }
    }

    companion object
}
