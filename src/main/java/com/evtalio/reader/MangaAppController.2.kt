package com.evtalio.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.reader.source.SourceEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class MangaAppController(context: Context) {
    companion object {
        /**
         * Shared by every controller instance. With no replay, a removal emitted while nothing
         * collects is never shown.
         */
        internal val removedAccount = MutableSharedFlow<RemovedHostedAccount>()
    }

    internal val context = context
    internal val supportStore = SupportReportStore(this.context)
    internal val syncState = AccountSyncState(this.context)
    private val releaseAlertSettingsState = mutableStateOf(ReleaseAlertSettings())
    private val releaseAlertDesiredSettingsState = mutableStateOf(ReleaseAlertSettings())
    private val releaseAlertStatusState = mutableStateOf("")
    private val pushStatusState = mutableStateOf(PushRegistrationStore(this.context).status)
    private val accountSyncStatusState = mutableStateOf("")
    private val supportReportsState = mutableStateOf<List<SupportReport>>(emptyList())
    private val supportComposeState = mutableStateOf<SupportCompose?>(null)
    private val supportCategoryState = mutableStateOf("suggestion")
    private val supportHistoryVisibleState = mutableStateOf(false)
    private val supportSendingState = mutableStateOf(false)
    private val supportErrorState = mutableStateOf<String?>(null)
    private val lastLoadFailureState = mutableStateOf<String?>(null)
    private val sourceReaderFallbackState = mutableStateOf<SourceReaderFallback?>(null)
    private val offeredSourceReaderState = mutableStateOf<DisplayTitle?>(null)
    private val notificationLibraryEntryState = mutableStateOf<String?>(null)
    private val readerResumeChoiceState = mutableStateOf<ReaderResumeChoice?>(null)
    private val setupChecklistRequestedState = mutableStateOf(false)
    private val previousDeviceTitlesState = mutableIntStateOf(0)
    private val backupFromPreviousDeviceState = mutableStateOf(false)
    /**
     * SupervisorJob keeps one failing child from cancelling the collectors and loops below.
     * Main.immediate skips the redispatch when already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val releasePreferences = ReleaseAlertPreferences(this.context)
    /**
     * A null key is never treated as a settings key, so it triggers no refresh.
     */
    private val releaseListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (ReleaseAlertPreferences.isSettingsKey(key) || key?.endsWith(".lastCheckAt") == true) {
            scope.launch { refreshReleaseAlertSettingsNow() }
        }
    }
    internal val store = LocalStore(this.context)
    internal val readerProgressWriter = ReaderProgressWriter<ReaderProgressWrite>(
        onFailure = { request, _, current ->
            scope.launch { if (current()) refresh() }
        },
    ) { progress, isCurrent ->
        // Merges the write into the stored entry only while the write is still current.
        var persisted = false
        // The block returns the same entry instance whenever nothing should change, so persisted
        // is true only when merge produced a new object. A stale write or a null merge leaves the
        // entry untouched.
        val updated = store.updateEntry(progress.owner, progress.manga.id, notify = false, persist = true) { entry ->
            if (!isCurrent()) return@updateEntry entry
            val merged = progress.merge(entry) ?: return@updateEntry entry
            persisted = merged !== entry
            merged
        }
        // Side effects follow only a write that changed an existing entry and is still current, so
        // superseded writes trigger no sync and no refresh.
        if (persisted && updated != null && isCurrent()) {
            // Only entries owned by an account are synced. A scheduling failure is swallowed so
            // the refresh below still runs.
            if (progress.owner != "device") runCatching { AccountSyncScheduler.request(context) }
            // isCurrent is checked again after the switch to the main thread, because a newer
            // write may have started meanwhile.
            withContext(Dispatchers.Main.immediate) { if (isCurrent()) refresh() }
        }
    }
    private val session = SecureSession(context)
    internal val api = ApiClient()
    internal val engine = SourceEngine(context)
    internal val files = DownloadEngine(context)
    private val settings = context.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
    private val downloadPreferences = DownloadPreferences(context)
    internal val personalStore = PersonalServerStore(context)
    internal val personalClient = PersonalLibraryClient(context)
    private val downloadSettingsState = mutableStateOf(downloadPreferences.read())
    /**
     * Referential equality: assigning a new list always notifies observers, even when it equals
     * the old one, while reassigning the same instance does not.
     */
    private val recentlyRemovedState = mutableStateOf<List<RemovedTitle>>(emptyList(), referentialEqualityPolicy())
    private val pendingBackupState = mutableStateOf<PendingEncryptedBackup?>(null)
    private val backupRestorePreviewState = mutableStateOf<RestorePreview?>(null)
    private val downloadHealthState = mutableStateOf<DownloadHealthReport?>(null)
    private val checkingDownloadHealthState = mutableStateOf(false)
    private val recoveryCodeState = mutableStateOf<RecoveryCodeReveal?>(null)
    private val personalServersState = mutableStateOf<List<PersonalServer>>(emptyList())
    private val personalTitlesState = mutableStateOf<List<PersonalServerTitle>>(emptyList())
    private val personalPageState = mutableStateOf(0)
    private val personalHasMoreState = mutableStateOf(false)
    private val selectedPersonalServerState = mutableStateOf<PersonalServerSelection?>(null)
    private val pendingUndoIdState = mutableStateOf<String?>(null)
    private val migrationOriginalState = mutableStateOf<DisplayTitle?>(null)
    private val migrationTargetState = mutableStateOf<DisplayTitle?>(null)
    private val migrationVisibleState = mutableStateOf(false)
    private val sourceShortcutLock = Mutex()
    private var token = ""
    private val syncLock = Mutex()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Initialized after connectivity, which connectionValidated depends on. Moving this above that
     * line would read it before it is set.
     */
    private val hasInternetState = mutableStateOf(connectionValidated())
    private val syncNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Network callbacks do not arrive on the main thread, so the state update is launched
            // on the scope.
            scope.launch { refreshConnectivityState() }
        }

        override fun onLost(network: Network) {
            scope.launch { refreshConnectivityState() }
        }
    }
    private val downloadRecoveryState = mutableStateOf<String?>(null)
    private val backwardLandingChapterIdState = mutableStateOf<String?>(null)
    private val checkingLibraryUpdatesState = mutableStateOf(false)
    private val accountState = mutableStateOf<Account?>(null)
    private val libraryState = mutableStateOf<List<LibraryEntry>>(emptyList(), referentialEqualityPolicy())
    private val downloadsState = mutableStateOf<List<DownloadItem>>(emptyList(), referentialEqualityPolicy())
    private val downloadBatchesState = mutableStateOf<List<DownloadBatch>>(emptyList(), referentialEqualityPolicy())
    private val workingState = mutableStateOf(false)
    private val accountRemovalConfirmationState = mutableStateOf<RemovedHostedAccount?>(null)
    private val noticeState = mutableStateOf<String?>(null)
    private val apiEndpointState = mutableStateOf(
        AccountServerSettings.endpoint(settings, context.getSharedPreferences("private-session", Context.MODE_PRIVATE)),
    )
    private val notificationSetupWantedState = mutableStateOf(false)
    private val detectedState = mutableStateOf<DisplayTitle?>(null)
    private val activeTitleState = mutableStateOf<DisplayTitle?>(null)
    private val activeChapterState = mutableStateOf<Chapter?>(null)
    private val readerPagesState = mutableStateOf<List<String>>(emptyList())
    private val readerPageState = mutableStateOf(0)
    private val readerOffsetState = mutableStateOf(0f)
    private val prefsState = mutableStateOf(ReaderPrefs())
    private val browserUrlState = mutableStateOf("https://asurascans.com/")
    private val browserNavigationUrlState = mutableStateOf<String?>(null)
    private val observedBrowserPageState = mutableStateOf<ObservedBrowserPage?>(null)
    private val readerOpenState = mutableStateOf(false)
    private var foregroundSession: AccountSessionSnapshot? = null

    init {
        // Restores the saved session before anything below reads account or token. With no
        // snapshot, the controller starts signed out.
        AccountSessionSnapshot.capture(context)?.let { snapshot ->
            foregroundSession = snapshot
            setAccount(snapshot.user)
            token = snapshot.token
        }
        store.recoverDownloads(accountId)
        refresh()
        releasePreferences.register(releaseListener)
        ReleaseAlertScheduler.reconcile(context)
        AccountSyncScheduler.reconcile(context)
        PushRegistrationScheduler.request(context)
        scope.launch {
            SupportReportStore.changes.collect { supportReportsState.value = supportStore.read() }
        }
        scope.launch {
            AccountSyncState.changes.collect { accountSyncStatusState.value = syncState.status }
        }
        scope.launch {
            PushRegistrationStore.changes.collect { pushStatusState.value = PushRegistrationStore(context).status }
        }
        scope.launch {
            LocalStore.changes.collect { refresh() }
        }
        scope.launch {
            removedAccount.collect { removed -> accountRemovalConfirmationState.value = removed }
        }
        // Starts a sync at launch only when signed in and online. The loop below covers later
        // syncs.
        if (account != null && hasInternet) {
            sync()
        }
        // Cleanup runs on the IO dispatcher so file work stays off the main thread.
        scope.launch(Dispatchers.IO) {
            DownloadMaintenance.cleanup(context, accountId)
        }
        // If registration throws, the controller keeps running without connectivity updates.
        runCatching {
            context.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(syncNetworkCallback)
        }
        // Requests a foreground sync once a minute while the scope is active.
        scope.launch {
            while (isActive) {
                // Waits before each request, so the first one comes a minute after start rather
                // than at launch.
                delay(60_000L)
                requestForegroundSync()
            }
        }
    }
}
