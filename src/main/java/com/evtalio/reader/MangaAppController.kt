/*
 * Holds the reader app's screen state as Compose snapshot state and turns user actions into local
 * store, account service, source engine and scheduler work. Methods that suspend usually capture
 * the account id and API base first, do their work on Dispatchers.IO or through the source engine,
 * then check both again before publishing, so a result that belongs to an earlier account or
 * server is dropped. Library lists move one way: refresh() reads a snapshot off the main thread
 * and replaces the visible lists only when nothing else replaced them in the meantime. Status
 * refreshes carry generation counters, and clearVisibleLibrary() bumps these counters on every
 * sign-in and sign-out. release() has to run last, because it unregisters the callbacks, cancels
 * the scope and closes the stores.
 */
package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.reader.source.MangaHubBrowserLoader
import com.evtalio.reader.source.SourceEngine
import com.evtalio.reader.source.SourceException
import com.evtalio.reader.source.SourceParser
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Fifteen minutes, or 900,000 ms. A non-forced library update check for an owner is skipped when
 * the last check for that owner started less than this long ago, measured with
 * SystemClock.elapsedRealtime.
 */
private const val LibraryUpdateCheckIntervalMillis = 15L * 60L * 1_000L
/**
 * Pause between two source requests in one library update check. Ten checked titles therefore wait
 * at least 9 × 350 = 3,150 ms in total, plus the time the requests themselves take.
 */
private const val LibraryUpdateRequestDelayMillis = 350L

/**
 * Single screen-level controller. Every field the UI observes is backed by a snapshot state, so a
 * write from the main thread recomposes every reader of that field.
 */
@Stable
class MangaAppController(context: Context) {
    /**
     * The companion's maps live once per process. A download removal or account removal that one
     * controller starts is therefore visible to any other controller instance, and so is the
     * update-check throttle.
     */
    companion object {
        /**
         * Has no replay, so an emission reaches only collectors that are active when it is
         * emitted. init starts such a collector, with RemovedAccountCollector, on this
         * controller's scope.
         */
        internal val removedAccount = MutableSharedFlow<RemovedHostedAccount>()

        const val LIBRARY_CHECK_INTERVAL_MS = 15L * 60_000L

        /**
         * Owners whose downloads are being removed. deleteDownloadGroup sets an entry before it
         * launches the removal. runDownloadPreparation, resumeDownloadBatch and recoveryIsCurrent
         * refuse work for any owner listed here. Because this is a snapshot map, busy recomposes
         * when an entry changes.
         */
        internal val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
        /**
         * Owners whose account removal is running, set by removeAccount before the removal work
         * starts. busy, removingAccount and recoveryIsCurrent all read it, so the UI treats that
         * owner as busy for as long as the entry exists.
         */
        internal val removingAccounts: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
        /**
         * Plain map, not observed by Compose. Changes here never trigger recomposition on their
         * own.
         */
        // Preparation jobs per account owner.
        internal val downloadPreparations = mutableMapOf<String, MutableSet<Job>>()
        /**
         * Maps an owner to the elapsedRealtime at which its last library check got past target
         * collection. The map is not observed by Compose, and because it sits in the companion the
         * throttle survives a new controller instance.
         */
        private val libraryUpdateChecks = mutableMapOf<String, Long>()
    }

    internal val context = context
    internal val supportStore = SupportReportStore(this.context)
    internal val syncState = AccountSyncState(this.context)
    /**
     * The applied and desired release alert settings both start at the defaults.
     * refreshReleaseAlertStatus fills them from one captured snapshot, saveReleaseAlerts replaces
     * the applied one, and clearVisibleLibrary resets both on every account change.
     */
    private val releaseAlertSettingsState = mutableStateOf(ReleaseAlertSettings())
    private val releaseAlertDesiredSettingsState = mutableStateOf(ReleaseAlertSettings())
    private val releaseAlertStatusState = mutableStateOf("")
    /**
     * Read synchronously from PushRegistrationStore at construction. Afterwards it changes through
     * the internal setter, which refreshReleaseAlertStatus and the push-status collector started
     * in init use.
     */
    private val pushStatusState = mutableStateOf(PushRegistrationStore(this.context).status)
    private val accountSyncStatusState = mutableStateOf("")
    private val supportReportsState = mutableStateOf<List<SupportReport>>(emptyList())
    private val supportCategoryState = mutableStateOf("suggestion")
    /**
     * Every launch in this class runs here. Main.immediate runs a launched block at once, up to
     * its first suspension, when the caller is already on the main thread. SupervisorJob keeps one
     * failing child from cancelling its siblings.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val releasePreferences = ReleaseAlertPreferences(this.context)
    /**
     * Reacts to writes of release alert setting keys, and to any key ending in ".lastCheckAt", by
     * re-reading the settings on the scope. init registers it and release() unregisters it.
     */
    private val releaseListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (ReleaseAlertPreferences.isSettingsKey(key) || key?.endsWith(".lastCheckAt") == true) {
            scope.launch { refreshReleaseAlertSettingsNow() }
        }
    }
    internal val store = LocalStore(this.context)
    /**
     * Serializes reader progress checkpoints that autosaveProgress submits. The writer supplies
     * isCurrent, and this code checks it before, inside and after the store update, so a
     * checkpoint that was invalidated midway writes nothing visible. A failed write refreshes the
     * view only while it is still current.
     */
    internal val readerProgressWriter = ReaderProgressWriter<ReaderProgressWrite>(
        onFailure = { request, _, isCurrent ->
            scope.launch { if (isCurrent()) refresh() }
        },
    ) { progress, isCurrent ->
        // Merges the write into the stored entry only while the write is still current.
        var persisted = false
        // Runs with notifyChanges = false and fromReader = true. Returning the unchanged entry
        // from the lambda is how a stale or empty merge writes nothing.
        val updated = store.updateEntry(progress.owner, progress.manga.id, notifyChanges = false, fromReader = true) { entry ->
            if (!isCurrent()) return@updateEntry entry
            val merged = progress.merge(entry) ?: return@updateEntry entry
            // Compared by reference. merge handing back the same instance means nothing changed,
            // so persisted stays false and no sync or refresh follows.
            persisted = merged !== entry
            merged
        }
        // Continues only if a change was stored, the entry exists and the checkpoint is still
        // current. The owner "device" is the local library, so only signed-in owners request an
        // account sync. The refresh is switched to the main thread before it touches Compose
        // state.
        if (persisted && updated != null && isCurrent()) {
            if (progress.owner != "device") runCatching { AccountSyncScheduler.request(context) }
            withContext(Dispatchers.Main.immediate) { if (isCurrent()) refresh() }
        }
    }
    internal val session = SecureSession(context)
    internal val api = ApiClient()
    internal val engine = SourceEngine(context)
    internal val files = DownloadEngine(context)
    /**
     * One private preferences file holds the saved API base, the cached website shortcuts for each
     * account and endpoint, and the reader preferences for each title under keys of the form
     * "reader.<owner>.<titleId>".
     */
    private val settings = context.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
    private val downloadPreferences = DownloadPreferences(context)
    internal val personalStore = PersonalServerStore(context)
    internal val personalClient = PersonalLibraryClient(context)
    /**
     * Read once from DownloadPreferences. refresh() later overwrites only cleanupReadAfterDays,
     * taking it from the owner's snapshot.
     */
    private val downloadSettingsState = mutableStateOf(downloadPreferences.read())
    /**
     * Referential equality makes every new list instance count as a change. refresh() relies on
     * this when it compares list identity to detect a write that happened during its background
     * read.
     */
    private val recentlyRemovedState = mutableStateOf<List<RemovedLibraryEntry>>(emptyList(), referentialEqualityPolicy())
    private val personalPageState = mutableStateOf(0)
    /**
     * Serializes accountSites, so two shortcut edits cannot interleave their requests or their
     * cache writes.
     */
    private val sourceShortcutLock = Mutex()
    /**
     * Bearer credential of the signed-in account, and the empty string when signed out. logout()
     * sends a revoke request only when it is non-empty.
     */
    private var token = ""
    private val syncLock = Mutex()
    /**
     * The non-null assertion fails at construction if the system returns no ConnectivityManager.
     * connectionValidated and the network callback depend on it.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Seeded from the validation check at construction. onAppForegrounded checks it again later,
     * because the callback may have missed changes while the app was in the background.
     */
    private val hasInternetState = mutableStateOf(connectionValidated())
    /**
     * Registered in init as the default-network callback. Both handlers only launch onto the
     * scope, so the sync reaction runs on the main thread and not on the thread that delivers the
     * callback.
     */
    private val syncNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            scope.launch { syncNetworkCapabilitiesChanged() }
        }

        override fun onLost(network: Network) {
            scope.launch { syncNetworkLost() }
        }
    }
    /**
     * A pending request to re-verify a failed download through the browser. requestBrowser,
     * onBrowserPageChanged(null) and a successful verification clear it, and recoveryIsCurrent
     * compares against it by identity.
     */
    private val downloadRecoveryState = mutableStateOf<DownloadRecoveryRequest?>(null)
    /**
     * Id of the chapter the reader entered by going backwards and started on its last page.
     * arrivedAtPreviousChapterEnd compares the open chapter with it, and every forward open resets
     * it to null.
     */
    private val backwardLandingChapterIdState = mutableStateOf<String?>(null)
    private val checkingLibraryUpdatesState = mutableStateOf(false)
    private val accountState = mutableStateOf<Account?>(null)
    private val libraryState = mutableStateOf<List<LibraryEntry>>(emptyList(), referentialEqualityPolicy())
    private val downloadsState = mutableStateOf<List<DownloadRecord>>(emptyList(), referentialEqualityPolicy())
    private val downloadBatchesState = mutableStateOf<List<DownloadBatch>>(emptyList(), referentialEqualityPolicy())
    /**
     * Set only through busy's setter, which runBusy and runDownloadPreparation call. busy can
     * still read true while this is false, when the owner's downloads or account are being
     * removed.
     */
    private val workingState = mutableStateOf(false)
    private val accountRemovalConfirmationState = mutableStateOf<String?>(null)
    private val noticeState = mutableStateOf<String?>(null)
    /**
     * Resolved from both the general settings file and the "private-session" preferences.
     * setApiBase replaces the value after validating it.
     */
    private val apiEndpointState = mutableStateOf(
        AccountServerSettings.endpoint(settings, context.getSharedPreferences("private-session", Context.MODE_PRIVATE)),
    )
    private val notificationSetupWantedState = mutableStateOf(false)
    private val detectedState = mutableStateOf<DetectedPage?>(null)
    private val activeTitleState = mutableStateOf<MangaTitle?>(null)
    private val activeChapterState = mutableStateOf<MangaChapter?>(null)
    private val readerPagesState = mutableStateOf<List<String>>(emptyList())
    private val readerPageState = mutableStateOf(0)
    private val readerOffsetState = mutableStateOf(0f)
    private val prefsState = mutableStateOf(ReaderPrefs())
    /**
     * Starts at a fixed HTTPS start page. requestBrowser, updateBrowserAddress and
     * openMangaHubReader replace it, so Browse reopens where the user last was.
     */
    private val browserUrlState = mutableStateOf("https://asurascans.com/")
    /**
     * One-shot navigation order for the browser. requestBrowser sets it, and
     * acknowledgeBrowserNavigation clears it once the browser has acted on it.
     */
    private val browserNavigationUrlState = mutableStateOf<String?>(null)
    /**
     * Sanitized address of the page the browser reports as shown, which may differ from
     * browserUrl. The source reader checks and the recovery checks compare chapters against it.
     */
    private val observedBrowserPageState = mutableStateOf<String?>(null)
    private val readerOpenState = mutableStateOf(false)
    /**
     * The session snapshot captured or persisted most recently. animeSession returns it without
     * reading storage as long as it still matches and reports isCurrent(). Sign-out sets it back
     * to null.
     */
    private var foregroundSession: AccountSessionSnapshot? = null

    var releaseAlertStatus by releaseAlertStatusState
        private set
    var pushStatus by pushStatusState
        internal set
    var accountSyncStatus by accountSyncStatusState
        internal set
    var supportReports by supportReportsState
        internal set
    var supportCompose by mutableStateOf<SupportReportContext?>(null)
        private set
    var supportCategory by supportCategoryState
        private set
    var supportHistoryVisible by mutableStateOf(false)
        private set
    var supportSending by mutableStateOf(false)
        private set
    var supportError by mutableStateOf<String?>(null)
        private set
    var lastLoadFailure by mutableStateOf<SupportReportContext?>(null)
        private set
    internal var sourceReaderFallback by mutableStateOf<SourceReaderFallback?>(null)
        private set
    internal var offeredSourceReader by mutableStateOf<SourceReaderFallback?>(null)
        private set
    var notificationLibraryEntry by mutableStateOf<LibraryEntry?>(null)
        private set
    internal var readerResumeChoice by mutableStateOf<ReaderResumeChoice?>(null)
        private set
    var setupChecklistRequested by mutableStateOf(false)
        private set
    /**
     * Int snapshot state, so it holds a primitive value. refresh() copies it from each snapshot
     * and clearVisibleLibrary resets it to 0.
     */
    var previousDeviceTitles by mutableIntStateOf(0)
        private set
    var backupFromPreviousDevice by mutableStateOf(false)
        internal set
    /**
     * Same as accountId: the signed-in id, or "device" when no one is signed in.
     */
    val libraryOwner get() = accountId
    var downloadSettings by downloadSettingsState
        private set
    var recentlyRemoved by recentlyRemovedState
        private set
    var pendingBackup by mutableStateOf<LibraryBackup?>(null)
        internal set
    var backupRestorePreview by mutableStateOf<BackupRestorePreview?>(null)
        internal set
    var downloadHealth by mutableStateOf<DownloadHealthReport?>(null)
        internal set
    var checkingDownloadHealth by mutableStateOf(false)
        internal set

    var recoveryCode by mutableStateOf<String?>(null)
        private set
    /**
     * Stays null until the first refresh publishes a list. After that it is a list, emptied when
     * loading the servers fails or the account changes.
     */
    var personalServers by mutableStateOf<List<PersonalServerConfig?>?>(null)
        private set
    var personalTitles by mutableStateOf<List<MangaTitle?>?>(null)
        internal set
    var personalPage by personalPageState
        internal set
    var personalHasMore by mutableStateOf(false)
        internal set

    var selectedPersonalServer by mutableStateOf<String?>(null)
        internal set
    var pendingUndoId by mutableStateOf<String?>(null)
        private set
    var migrationOriginal by mutableStateOf<LibraryEntry?>(null)
        private set
    var migrationTarget by mutableStateOf<MangaTitle?>(null)
        private set
    var migrationVisible by mutableStateOf(false)
        private set

    var releaseAlertSettings by releaseAlertSettingsState
        private set
    var releaseAlertDesiredSettings by releaseAlertDesiredSettingsState
        private set

    /**
     * The key depends on both the API base and the account id. Switching either one reads and
     * writes a different shortcut cache. When signed out, the id part is "device".
     */
    private fun shortcutKey() = "website-shortcuts-${stableId("$apiBase|$accountId")}"

    // Keeps only rows whose url is a bare https host address and whose id has the shortcut form.
    private fun personalSites(rows: JSONArray) = rows.objects().mapNotNull { row ->
        val url = row.optString("url")
        // An address that fails to parse, or has no host, drops the row instead of failing the
        // whole list.
        val host = runCatching { URI(url).host }.getOrNull() ?: return@mapNotNull null
        val id = row.optString("id")
        if (url != "https://$host/" || !Regex("custom-[0-9a-f]{32}").matches(id)) return@mapNotNull null
        SourceSite(
            id = id,
            name = host,
            url = url,
            shortLabel = host,
            letter = host.removePrefix("www.").take(1).uppercase(),
            color = 0xFF33443AL,
            hosts = setOf(host),
            mode = SourceMode.EXPERIMENTAL,
            reason = "Your saved website shortcut.",
            latestCheck = "Personal website",
        )
    }

    /**
     * Reads the cache for the current account and endpoint. A missing key parses as an empty
     * array, and corrupt JSON yields an empty list instead of an exception.
     */
    internal fun cachedPersonalSites() = runCatching {
        personalSites(JSONArray(settings.getString(shortcutKey(), "[]")))
    }.getOrDefault(emptyList())

    /**
     * Adds a shortcut when address is given, removes one when only remove is given, and otherwise
     * lists them. address wins if both are passed. Owner, origin, cache key and token are captured
     * before the lock, so the result is checked and cached against the same account that started
     * the call.
     */
    internal suspend fun accountSites(address: String? = null, remove: String? = null): List<SourceSite> {
        // Throws when signed out; the caller sees the message.
        val owner = account?.id ?: throw IllegalStateException("Sign in to manage your sources.")
        val origin = apiBase
        val key = shortcutKey()
        val bearer = token
        return sourceShortcutLock.withLock {
            // The account or server may have changed while waiting for the lock or the request.
            check(owner == account?.id && origin == apiBase) { "Check failed." }
            // A failed list request is retried once with the same arguments. Add and remove
            // requests are not retried.
            val response = when {
                address != null -> api.call(origin, "/sources/personal", "POST", JSONObject().put("address", address), bearer)
                remove != null -> api.call(origin, "/sources/personal/$remove", "DELETE", token = bearer)
                else -> runCatching { api.call(origin, "/sources/personal", token = bearer) }.getOrElse { api.call(origin, "/sources/personal", token = bearer) }
            }
            // Throws if the response has no "sources" array. In that case the cache is not written
            // and the caller gets the exception.
            val rows = response.getJSONArray("sources")
            check(owner == account?.id && origin == apiBase) { "Check failed." }
            // apply() writes in the background. The key was computed before the request, so the
            // rows always land under the account and endpoint that asked for them.
            settings.edit().putString(key, rows.toString()).apply()
            personalSites(rows)
        }
    }

    /**
     * Cache for chapter navigation. navTitle is compared by reference and navChapterId by value,
     * and navNext and navPrevious are computed again only when one of them changes.
     */
    private var navTitle: MangaTitle? = null
    private var navChapterId: String? = null
    private var navNext: MangaChapter? = null
    private var navPrevious: MangaChapter? = null
    var hasInternet: Boolean
        get() = hasInternetState.value
        internal set(value) { hasInternetState.value = value }

    /** Requires the OS validation signal on the active network. */
    internal fun connectionValidated(): Boolean {
        // With no active network the capabilities are null, so the function returns false.
        val current = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        return current?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }

    internal val hasSavedSession: Boolean
        /** Returns only synchronous key-presence state. */
        get() = session.recordMarker() != null

    /**
     * Gives a session snapshot for owner and endpoint only while they are still the signed-in
     * account and the API base. The cached snapshot is tried first. Otherwise storage is read on
     * IO, and the result is kept only if nothing changed during that read. Returns null on any
     * mismatch.
     */
    internal suspend fun animeSession(owner: String, endpoint: String): AccountSessionSnapshot? {
        if (account?.id != owner || apiBase != endpoint) return null
        foregroundSession?.let { candidate ->
            if (candidate.user.id == owner
                && candidate.endpoint == endpoint
                && candidate.isCurrent()
            ) {
                return candidate
            }
        }
        // Reading the stored session is blocking work, so it runs off the main thread.
        val captured = withContext(Dispatchers.IO) {
            AccountSessionSnapshot.capture(context, owner)
        } ?: return null

        // Discard a session captured while the account or API endpoint changed.
        return captured
            .takeIf {
                account?.id == owner
                    && apiBase == endpoint
                    && it.endpoint == endpoint
                    && it.isCurrent()
            }
            ?.also { foregroundSession = it }
    }
    internal var downloadRecovery: DownloadRecoveryRequest?
        get() = downloadRecoveryState.value
        internal set(value) { downloadRecoveryState.value = value }

    /**
     * Writes go through setBackwardLandingChapterId; the backing state is what Compose observes.
     */
    private var backwardLandingChapterId: String?
        get() = backwardLandingChapterIdState.value
        private set(value) { backwardLandingChapterIdState.value = value }
    var checkingLibraryUpdates: Boolean
        get() = checkingLibraryUpdatesState.value
        private set(value) { checkingLibraryUpdatesState.value = value }

    internal var account: Account?
        get() = accountState.value
        private set(value) { accountState.value = value }
    var library: List<LibraryEntry>
        get() = libraryState.value
        internal set(value) { libraryState.value = value }
    var downloads: List<DownloadRecord>
        get() = downloadsState.value
        private set(value) { downloadsState.value = value }
    var downloadBatches: List<DownloadBatch>
        get() = downloadBatchesState.value
        private set(value) { downloadBatchesState.value = value }
    private var working: Boolean
        get() = workingState.value
        private set(value) { workingState.value = value }
    /**
     * busy also reads true while the current owner's downloads are being deleted or its account
     * removed. The setter writes only working. Example: during a deletion, setBusy(false) at the
     * end of an unrelated runBusy block still leaves busy true.
     */
    var busy: Boolean
        get() = working || deletingDownloadOwners.containsKey(accountId)
            || removingAccounts.containsKey(accountId)
        private set(value) { working = value }
    internal val removingAccount: Boolean
        get() = removingAccounts.containsKey(accountId)
    internal var accountRemovalConfirmation: String?
        get() = accountRemovalConfirmationState.value
        internal set(value) { accountRemovalConfirmationState.value = value }
    var notice: String?
        get() = noticeState.value
        internal set(value) { noticeState.value = value }
    private var apiEndpoint: String
        get() = apiEndpointState.value
        private set(value) { apiEndpointState.value = value }
    /**
     * Read-only view of apiEndpoint. Only setApiBase changes it, after validation.
     */
    val apiBase: String
        get() = apiEndpoint

    var notificationSetupWanted: Boolean
        get() = notificationSetupWantedState.value
        private set(value) { notificationSetupWantedState.value = value }
    var detected: DetectedPage?
        get() = detectedState.value
        private set(value) { detectedState.value = value }
    var activeTitle: MangaTitle?
        get() = activeTitleState.value
        internal set(value) { activeTitleState.value = value }
    var activeChapter: MangaChapter?
        get() = activeChapterState.value
        private set(value) { activeChapterState.value = value }
    var readerPages: List<String>
        get() = readerPagesState.value
        private set(value) { readerPagesState.value = value }
    var readerPage: Int
        get() = readerPageState.value
        private set(value) { readerPageState.value = value }
    var readerOffset: Float
        get() = readerOffsetState.value
        private set(value) { readerOffsetState.value = value }
    var prefs: ReaderPrefs
        get() = prefsState.value
        private set(value) { prefsState.value = value }
    var browserUrl: String
        get() = browserUrlState.value
        private set(value) { browserUrlState.value = value }
    var browserNavigationUrl: String?
        get() = browserNavigationUrlState.value
        private set(value) { browserNavigationUrlState.value = value }
    private var observedBrowserPage: String?
        get() = observedBrowserPageState.value
        private set(value) { observedBrowserPageState.value = value }
    var readerOpen: Boolean
        get() = readerOpenState.value
        private set(value) { readerOpenState.value = value }
    /**
     * "device" is the owner key of the signed-out library. Every store call made while no one is
     * signed in uses it.
     */
    internal val accountId: String
        get() = account?.id ?: "device"

    /**
     * Returns false when no title or chapter is open. Otherwise it brings navNext and navPrevious
     * up to date for the open chapter. The chapter getters call it while composing, so the chapter
     * lists are rebuilt only when the open title or chapter changes.
     */
    private fun readerNavigationCurrent(): Boolean {
        val title = activeTitle ?: return false
        var chapter = activeChapter ?: return false
        // Uses reference inequality on the title. A new copy of the same title, for example after
        // a catalog merge, recomputes navigation even if the id is the same.
        if (navTitle !== title || navChapterId != chapter.id) {
            navTitle = title
            navChapterId = chapter.id
            // For the source whose catalog id is "mangahub", navigation uses ChapterListPolicy's
            // list, with each chapter's number replaced by its normalized number.
            val mangahub = SourceCatalog.forUrl(title.url)?.id == "mangahub"
            val chapters = if (mangahub) {
                ChapterListPolicy.forTitle(title)
                    .map { it.copy(number = ChapterListPolicy.number(it)) }
            } else {
                title.chapters
            }
            if (mangahub) {
                // Match the active chapter by id, otherwise by its normalized
                // number when exactly one listed chapter carries it.
                val indexed = chapters.firstOrNull { it.id == chapter.id }
                // Example: the open chapter's id is missing from the list and its normalized
                // number is 12.0. If exactly one listed chapter carries 12.0, navigation starts
                // from that chapter. With no match, or two matches, the open chapter is used as it
                // is.
                chapter = indexed ?: ChapterListPolicy.number(chapter).let { number ->
                    chapters.filter { it.number == number }.singleOrNull()
                } ?: chapter
            }
            navNext = ChapterNavigation.next(chapters, chapter)
            navPrevious = ChapterNavigation.previous(chapters, chapter)
        }
        return true
    }

    private fun nextReaderChapter(): MangaChapter? {
        return if (readerNavigationCurrent()) navNext else null
    }

    private fun previousReaderChapter(): MangaChapter? {
        return if (readerNavigationCurrent()) navPrevious else null
    }

    /**
     * Locked next chapters still count here. advanceToNextChapter stops on them with a notice
     * instead.
     */
    val canAdvanceChapter: Boolean
        get() = readerOpen && !busy && readerPages.isNotEmpty() && nextReaderChapter() != null

    /** Whether a next chapter exists and is not locked. */
    internal val hasAccessibleNextChapter: Boolean
        get() = nextReaderChapter()?.locked == false

    val nextChapterLabel: String?
        get() = nextReaderChapter()?.title

    val canRetreatChapter: Boolean
        get() = readerOpen && !busy && readerPages.isNotEmpty() && previousReaderChapter() != null

    val previousChapterLabel: String?
        get() = previousReaderChapter()?.title

    /**
     * True only while the reader shows the chapter that advanceToPreviousChapter landed on from
     * its end. The first forward open clears the id.
     */
    val arrivedAtPreviousChapterEnd: Boolean
        get() = readerOpen && activeChapter?.id == backwardLandingChapterId

// This part of the MangaAppController class holds the
// library refresh flow, the reset of all visible library state, and the home refresh entry point.
// Members used here and declared in other parts:
//   private fun setReleaseAlertSettings(settings: ReleaseAlertSettings)
//   private fun setReleaseAlertDesiredSettings(settings: ReleaseAlertSettings)
//   private fun setReleaseAlertStatus(value: String)
//   internal fun setSupportReports(list: List<SupportReport>)
//   private fun setSupportCompose(context: SupportReportContext?)
//   private fun setSupportHistoryVisible(value: Boolean)
//   private fun setSupportError(value: String?)
//   private fun setLastLoadFailure(context: SupportReportContext?)
//   private fun setNotificationLibraryEntry(entry: LibraryEntry?)
//   private fun setReaderResumeChoice(choice: ReaderResumeChoice?)
//   private fun setSetupChecklistRequested(value: Boolean)
//   var previousDeviceTitles: Int (private set)
//   internal fun setBackupFromPreviousDevice(value: Boolean)
//   var downloadSettings: DownloadSettings (private set)
//   var recentlyRemoved: List<RemovedLibraryEntry> (private set)
//   internal fun setPendingBackup(backup: LibraryBackup?)
//   internal fun setBackupRestorePreview(preview: BackupRestorePreview?)
//   internal fun setDownloadHealth(report: DownloadHealthReport?)
//   internal fun setCheckingDownloadHealth(value: Boolean)
//   private fun setRecoveryCode(value: String?)
//   private fun setPersonalServers(list: List<PersonalServerConfig>)
//   internal fun setPersonalTitles(list: List<MangaTitle>)
//   internal fun setSelectedPersonalServer(value: String?)
//   private fun setPendingUndoId(value: String?)
//   private fun setMigrationOriginal(entry: LibraryEntry?)
//   private fun setMigrationTarget(title: MangaTitle?)
//   private fun setMigrationVisible(value: Boolean)
//   internal fun setDownloadRecovery(request: DownloadRecoveryRequest?)
//   private fun setCheckingLibraryUpdates(value: Boolean)
//   var library: List<LibraryEntry> (internal set)
//   var downloads: List<DownloadRecord> (private set)
//   var downloadBatches: List<DownloadBatch> (private set)
//   internal fun setNotice(value: String?)
//   val apiBase: String
//   private fun setNotificationSetupWanted(value: Boolean)
//   private fun setDetected(page: DetectedPage?)
//   val activeTitle: MangaTitle?
//   val activeChapter: MangaChapter?
//   var readerPages: List<String> (private set)
//   private fun setBrowserNavigationUrl(value: String?)
//   private fun setObservedBrowserPage(value: String?)
//   val readerOpen: Boolean
//   internal val accountId: String?
//   fun refreshLibraryUpdates(force: Boolean = false, quiet: Boolean = false): Job
//   internal fun refreshAccountSyncStatus()
//   internal fun requestForegroundSync()
//   fun refreshReleaseAlertStatus()
//   internal fun refreshSupportReports()
//   fun leaveSourceReaderFallback()

    private var refreshJob: Job? = null
    /**
     * Set when refresh() is called while a refresh job is running. The job's loop sees it and
     * reads again, so bursts of calls end in one final, up-to-date publish.
     */
    private var refreshPending = false
    /**
     * Manifest of the open chapter when its pages came from the network or from detection. It is
     * null when the pages are local files. The download methods reuse it to avoid fetching the
     * same manifest twice.
     */
    private var currentManifest: JSONObject? = null
    /**
     * These three fields record which owner, endpoint and store change stamp were last published.
     * refresh() compares them to skip status refreshes, and clearVisibleLibrary() nulls them so
     * the next publish counts as new.
     */
    private var publishedLibraryOwner: String? = null
    private var publishedLibraryEndpoint: String? = null
    private var publishedLibraryStamp: Long? = null
    /**
     * Set when a chapter could not be loaded and the browser was opened instead. The next detected
     * chapter page with images then opens in the reader on its own, through acceptDetection.
     */
    internal var pendingRead = false
    /**
     * Ties a pending backup import to the account that loaded it. confirmBackupImport cancels the
     * import if the account changed.
     */
    internal var pendingBackupOwner: String? = null
    private var pendingUndoOwner: String? = null
    private var migrationOwner: String? = null

    /**
     * Coalescing refresh. A call made while a job is active only marks pending. Each pass captures
     * owner, endpoint, the four visible lists and the change stamp, builds a snapshot on IO, and
     * publishes it on the main thread only if none of those captures went stale.
     */
    internal fun refresh() {
        if (refreshJob?.isActive == true) {
            refreshPending = true
            return
        }
        refreshJob = scope.launch {
            do {
                refreshPending = false
                val owner = accountId
                val endpoint = apiBase
                val priorLibrary = library
                val priorDownloads = downloads
                val priorBatches = downloadBatches
                val priorRemoved = recentlyRemoved
                // The stamp is read before the background read. A store change after this point
                // gives a different stamp next time, so that later pass is never mistaken for one
                // that is already published.
                val changes = LocalStore.libraryChanges.value
                val alreadyPublished = publishedLibraryOwner == owner &&
                    publishedLibraryEndpoint == endpoint &&
                    publishedLibraryStamp == changes
                // Receives the prior list instances together with the published flag.
                val snapshot = withContext(Dispatchers.IO) {
                    refreshSnapshot(alreadyPublished, priorLibrary, owner, priorDownloads, priorBatches, priorRemoved)
                }
                // The account or server changed during the read, so the snapshot belongs to
                // someone else. `continue` jumps to the loop condition, so another pass runs only
                // if a refresh was requested meanwhile.
                if (accountId != owner || apiBase != endpoint) {
                    continue
                }
                // Compared by identity. If any visible list was replaced during the read, for
                // example by clearVisibleLibrary or another writer, the snapshot may be older than
                // the screen. The pass is discarded and a new one runs.
                if (
                    library !== priorLibrary ||
                    downloads !== priorDownloads ||
                    downloadBatches !== priorBatches ||
                    recentlyRemoved !== priorRemoved
                ) {
                    refreshPending = true
                    continue
                }
                previousDeviceTitles = snapshot.previousDeviceTitles
                library = snapshot.entries
                downloads = snapshot.downloads
                downloadBatches = snapshot.batches
                recentlyRemoved = snapshot.removed
                publishedLibraryOwner = owner
                publishedLibraryEndpoint = endpoint
                publishedLibraryStamp = changes
                // Status refreshes run only when this library state was not already published.
                if (!alreadyPublished) {
                    refreshAccountSyncStatus()
                    refreshSupportReports()
                    refreshReleaseAlertStatus()
                }
                // When loading the personal servers fails, the error becomes the notice and the
                // list is emptied instead of keeping the old servers.
                snapshot.personalServers.fold(
                    onSuccess = { setPersonalServers(it) },
                    onFailure = {
                        setNotice(it.message)
                        setPersonalServers(emptyList())
                    }
                )
                // Copies the settings only when the value differs, so an unchanged value writes no
                // new state.
                if (downloadSettings.cleanupReadAfterDays != snapshot.cleanupDays) {
                    downloadSettings = downloadSettings.copy(cleanupReadAfterDays = snapshot.cleanupDays)
                }
                // The reader shows network pages, but a finished download with every page file
                // present now exists for the open chapter. The reader switches to the local files
                // and drops the network manifest. Example: a download completes while the chapter
                // is being read online.
                if (readerOpen && readerPages.any { it.startsWith("https://") }) {
                    downloads.firstOrNull { download ->
                        download.mangaId == activeTitle?.id &&
                        download.chapter.id == activeChapter?.id &&
                        download.state == "complete" &&
                        download.localPages.isNotEmpty() &&
                        download.localPages.all { File(it).isFile }
                    }?.let { download ->
                        currentManifest = null
                        readerPages = download.localPages
                    }
                }
            } while (refreshPending)
        }
    }

    /**
     * Resets every piece of per-account screen state to its default, so nothing from the outgoing
     * owner stays visible. It bumps generations and cancels status jobs so late results are
     * discarded. authenticate and resetSignedInState call it before they change the account.
     */
    private fun clearVisibleLibrary() {
        // Runs first, so a checkpoint still in flight for the previous owner cannot write after
        // the reset.
        readerProgressWriter.invalidate()
        leaveSourceReaderFallback()
        pendingRead = false
        setBrowserNavigationUrl(null)
        setObservedBrowserPage(null)
        setDetected(null)
        // Cleared so the next refresh counts as unpublished and reruns the three status refreshes
        // for the new owner.
        publishedLibraryOwner = null
        publishedLibraryEndpoint = null
        publishedLibraryStamp = null
        // An in-flight release status job checks this generation on every loop pass. Bumping it
        // makes that job stop without publishing anything.
        releaseStatusGeneration += 1
        releaseStatusJob?.cancel()
        releaseStatusJob = null
        releaseStatusPending = false
        setNotificationSetupWanted(false)
        setReleaseAlertSettings(ReleaseAlertSettings())
        setReleaseAlertDesiredSettings(ReleaseAlertSettings())
        setReleaseAlertStatus("")
        accountSyncStatusGeneration += 1
        accountSyncStatusJob?.cancel()
        supportReportsGeneration += 1
        supportReportsJob?.cancel()
        // The old update check's finally block compares generations, so after this bump it no
        // longer clears the checking flag or the job reference of a newer check.
        libraryUpdatesGeneration += 1
        libraryUpdatesJob?.cancel()
        libraryUpdatesJob = null
        setCheckingLibraryUpdates(false)
        libraryUpdatesShowFeedback = false
        library = emptyList()
        downloads = emptyList()
        downloadBatches = emptyList()
        setDownloadRecovery(null)
        setDownloadHealth(null)
        setCheckingDownloadHealth(false)
        setBackupRestorePreview(null)
        // Only the day count is per-owner and reset here. The other download preferences apply to
        // the whole device and are kept.
        downloadSettings = downloadSettings.copy(cleanupReadAfterDays = 0)
        setSupportReports(emptyList())
        setSupportCompose(null)
        setSupportHistoryVisible(false)
        setSupportError(null)
        setLastLoadFailure(null)
        setNotificationLibraryEntry(null)
        setReaderResumeChoice(null)
        setSetupChecklistRequested(false)
        previousDeviceTitles = 0
        setBackupFromPreviousDevice(false)
        recentlyRemoved = emptyList()
        setPendingBackup(null)
        pendingBackupOwner = null
        setRecoveryCode(null)
        setPersonalServers(emptyList())
        setPersonalTitles(emptyList())
        setSelectedPersonalServer(null)
        setPendingUndoId(null)
        pendingUndoOwner = null
        setMigrationOriginal(null)
        setMigrationTarget(null)
        setMigrationVisible(false)
        migrationOwner = null
    }

    /**
     * Three independent requests. The library update check is forced, so it ignores the 15-minute
     * throttle, and quiet, so it shows no summary or offline notice.
     */
    fun requestHomeLibraryRefresh() {
        refresh()
        requestForegroundSync()
        refreshLibraryUpdates(force = true, quiet = true)
    }

    // Generation of the current library-update check.
    private var libraryUpdatesGeneration = 0L
    private var libraryUpdatesJob: Job? = null
    private var libraryUpdatesShowFeedback = false

    /** Checks saved sources for new chapters. */
    fun refreshLibraryUpdates(force: Boolean = false, quiet: Boolean = false): Job? {
        // An in-flight check is returned instead of starting a second one. A quiet caller switches
        // off feedback for the running check, so a loud forced check followed by a quiet request
        // ends without its summary notice. A quiet request never switches feedback on.
        libraryUpdatesJob?.takeIf { it.isActive }?.let { inFlight ->
            if (quiet) libraryUpdatesShowFeedback = false
            return inFlight
        }

        val accountId = this.accountId
        val base = apiBase
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // With no default network the call returns null. Only a forced, non-quiet caller gets the
        // reconnect notice.
        if (connectivity.activeNetwork == null) {
            if (force && !quiet) setNotice("Reconnect to check your library for new chapters.")
            return null
        }

        val lastCheck = libraryUpdateChecks[accountId]
        val checkInterval = if (force) 0L else LibraryUpdateCheckIntervalMillis
        // A forced call uses an interval of 0, so the throttle never applies. Non-forced example:
        // the last check started 600,000 ms ago, which is less than 900,000, so nothing runs and
        // null is returned.
        if (lastCheck != null && SystemClock.elapsedRealtime() - lastCheck < checkInterval) return null

        // The generation is claimed before the launch. Only the job that still owns the latest
        // generation may clear the flags in its finally block.
        val generation = libraryUpdatesGeneration + 1
        libraryUpdatesGeneration = generation
        setCheckingLibraryUpdates(true)
        libraryUpdatesShowFeedback = force && !quiet
        // Started lazily so that libraryUpdatesJob already refers to this job before its body
        // runs. With Main.immediate, an eager start would run the body before the assignment in
        // `also`.
        return scope.launch(start = CoroutineStart.LAZY) {
            var changed = false
            var updated = 0
            var unavailable = 0
            var processed = 0
            val unavailableHosts = mutableSetOf<String>()
            try {
                val entries = withContext(Dispatchers.IO) { loadLibraryEntries(accountId) }
                if (releaseAlertSettings.enabled) {
                    withContext(Dispatchers.IO) {
                        seedReleaseAlerts(accountId, entries)
                    }
                }
                // The account or server changed while the entries loaded, so the check stops.
                // finally still runs.
                if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
                val localTargets = withContext(Dispatchers.IO) { collectReleaseTargets(entries) }
                // No target can be checked, so the throttle stamp below is never written. The next
                // non-forced call may try again at once.
                if (localTargets.isEmpty()) {
                    if (libraryUpdatesShowFeedback && accountId == this@MangaAppController.accountId) {
                        setNotice("No saved titles support a chapter check.")
                    }
                    return@launch
                }
                // Stamped before the first request. A run that is cancelled or fails part of the
                // way through still counts toward the 15-minute interval.
                libraryUpdateChecks[accountId] = SystemClock.elapsedRealtime()
                for ((target, titleUrl, hostKey) in localTargets) {
                    ensureActive()
                    if (accountId != this@MangaAppController.accountId ||
                        base != apiBase ||
                        connectivity.activeNetwork == null
                    ) {
                        break
                    }
                    // A host that was paused earlier in this run is skipped. It adds no delay and
                    // no processed count.
                    if (hostKey in unavailableHosts) continue
                    // Waits before every request except the first processed one. Skipped hosts do
                    // not add waiting time.
                    if (processed > 0) delay(LibraryUpdateRequestDelayMillis)
                    // The account, server or network may have changed while waiting.
                    ensureActive()
                    if (accountId != this@MangaAppController.accountId ||
                        base != apiBase ||
                        connectivity.activeNetwork == null
                    ) {
                        break
                    }
                    processed += 1
                    try {
                        val metadata = withContext(Dispatchers.IO) {
                            loadReleaseMetadata(titleUrl, accountId)
                        }
                        ensureActive()
                        // After a request, a changed account or server ends the whole run instead
                        // of only this title. finally still decides about sync and flags.
                        if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
                        val result = withContext(Dispatchers.IO) {
                            applyReleaseUpdate(accountId, target, titleUrl, metadata, base)
                        } ?: continue
                        ensureActive()
                        if (accountId != this@MangaAppController.accountId || base != apiBase) return@launch
                        // The pair's first value is the updated entry. localChanged says the
                        // stored entry changed, and hasUpdate says new chapters were detected.
                        val (_, localChanged, hasUpdate) = result
                        if (localChanged) {
                            // Keeps the open title in the reader in step with the freshly stored
                            // copy.
                            if (activeTitle?.id == target) setActiveTitle(result.first.manga)
                            changed = true
                            if (hasUpdate) updated += 1
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        unavailable += 1
                        // Takes the failure kind from a SourceException, treats a plain
                        // IOException as "network", and uses null otherwise.
                        val failureKind = (error as? SourceException)?.failureKind
                            ?: if (error is IOException) "network" else null
                        // A personal-server title pauses its host after a single failure. Any
                        // other host is paused only when LibraryReleasePolicy says so for the
                        // status code and failure kind.
                        if (
                            titleUrl.startsWith("evtalio-personal:") ||
                            LibraryReleasePolicy.shouldPauseHost(
                                statusCode = (error as? SourceException)?.statusCode,
                                failureKind = failureKind
                            )
                        ) {
                            unavailableHosts += hostKey
                        }
                    }
                }
                // The summary appears only if feedback is still wanted, this job owns the latest
                // generation and the owner is unchanged. Example: updated = 1 gives "1 title",
                // updated = 2 gives "2 titles", and the warning is added when any source failed.
                if (libraryUpdatesShowFeedback && generation == libraryUpdatesGeneration && accountId == this@MangaAppController.accountId && base == apiBase) {
                    val unit = if (updated == 1) "" else "s"
                    val warning = if (unavailable > 0) " Some sources could not be checked. Open the saved source or try again later." else ""
                    setNotice("Library checked: $updated title$unit with newly detected chapters.$warning")
                }
            } finally {
                // finally runs on cancellation too. Any stored change for the still-current owner
                // schedules an account sync.
                if (changed && accountId == this@MangaAppController.accountId && base == apiBase) {
                    scheduleSync()
                }
                // A superseded job, for example after clearVisibleLibrary bumped the generation,
                // leaves the newer job's flag and reference alone.
                if (generation == libraryUpdatesGeneration) {
                    setCheckingLibraryUpdates(false)
                    libraryUpdatesJob = null
                    libraryUpdatesShowFeedback = false
                }
            }
        }.also {
            libraryUpdatesJob = it
            it.start()
        }
    }

    /**
     * Runs block on the scope with busy set. Any exception other than cancellation becomes the
     * notice, using a fallback text when there is no message. busy is cleared in finally.
     */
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

    /**
     * Like runBusy, but refused while this owner's downloads are being deleted. The job is
     * recorded in downloadPreparations so deleteDownloadGroup can cancel it.
     */
    private fun runDownloadPreparation(owner: String, block: suspend () -> Unit) {
        if (owner in deletingDownloadOwners) {
            notice = "Wait for download removal to finish."
            return
        }
        // Started lazily so the job is in the owner's set, with its completion handler attached,
        // before its body can run under Main.immediate.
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
        // Removes the job when it finishes, for any reason. The owner's set may stay in the map
        // while empty.
        job.invokeOnCompletion { downloadPreparations[owner]?.remove(job) }
        job.start()
    }

    /**
     * The default value is read at call time. A notice that changed since the caller last saw it
     * is not dismissed, and the pending undo is dropped together with the notice.
     */
    fun dismissNotice(expected: String? = notice) {
        if (notice == expected) {
            notice = null; setPendingUndoId(null); pendingUndoOwner = null
        }
    }

    /**
     * Accepts only an https address with a host, no user info, query or fragment, and a path
     * ending in /v1 once trailing slashes are ignored. A trailing slash is removed before saving.
     * A signed-in account is logged out first. Any failure becomes the notice.
     */
    fun setApiBase(url: String) {
        runCatching {
            val parsed = URI(url.trim())
            require(
                parsed.scheme == "https" && parsed.host != null &&
                    parsed.userInfo == null && parsed.query == null &&
                    parsed.fragment == null && parsed.path.trimEnd('/').endsWith("/v1")
            ) { "Use an HTTPS service address ending in /v1." }
            if (account != null) logout()
            readerProgressWriter.invalidate()
            setApiEndpoint(url.trim().trimEnd('/'))
            settings.edit().putString("apiBase", apiBase).apply()
            notice = "Account service address saved."
        }.onFailure { notice = it.message }
    }

    /**
     * Email and name are trimmed; the password is sent exactly as typed.
     */
    fun register(email: String, password: String, name: String) =
        authenticate(
            "/auth/register",
            JSONObject().put("email", email.trim()).put("password", password).put("name", name.trim())
        )

    fun login(email: String, password: String) =
        authenticate("/auth/login", JSONObject().put("email", email.trim()).put("password", password))

    /**
     * Logs the same owner in again with a password. Each check throws IllegalStateException if the
     * account, endpoint, token, stored session marker or removal state changed since the start.
     * Only after the final check is the new session persisted and made current.
     */
    internal suspend fun reconnectAccount(owner: String, endpoint: String, password: String) {
        val current = checkNotNull(account)
        val priorToken = token
        val marker = session.recordMarker()

        // True while the account, service address, token and stored session are unchanged since the start.
        fun sameSession() =
            current.id == owner && account === current &&
                apiBase == endpoint && token == priorToken &&
                session.recordMarker() == marker && !removingAccount

        // Fails at once if the arguments no longer describe the signed-in session.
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
        // Example of the token check: a returned token of 19 characters fails it, so the session
        // is not persisted and the caller sees the exception.
        val nextAccount = Account.fromJson(response.getJSONObject("user"))
        val nextToken = response.getString("token")
        check(
            sameSession() &&
                nextAccount.id == owner && nextToken.length in 20..200
        )
        // Persisted before the in-memory account and token change, so the stored session and the
        // screen switch over together.
        foregroundSession = AccountSessionSnapshot.persist(context, nextAccount, nextToken, endpoint)
        token = nextToken; account = nextAccount
        AccountSyncScheduler.request(context)
        reconcileAutomaticAlerts(owner, endpoint)
    }

    /**
     * The delayed sync that scheduleSync started. Rescheduling, and resetSignedInState, cancel it.
     */
    private var syncLater: Job? = null

    /**
     * Signs in under runBusy, so request failures become the notice. The response is tied to the
     * endpoint captured before the call. Persisting the session, clearing the view, setting the
     * account and token and refreshing happen in that order, and the first sync runs while busy is
     * still set.
     */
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
                // accountId still refers to the outgoing account here, because setAccount runs
                // later.
                ReleaseCheckFeedback.clearOwner(accountId)
                session.clear()
                PushRegistrationManager.signOut(context, apiBase, token)
            }
        }
        // A new credential starts a new reading scope. Drop the previous account's
        // pending progress saves and reader state.
        readerProgressWriter.invalidate()
        // Still the outgoing owner's id, so that owner's running downloads stop before the account
        // switches.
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
        // Loads the new owner's library. syncInternal suspends inside runBusy, so busy stays set
        // during the first sync and a sync failure becomes the notice.
        refresh()
        setNotice("Signed in as ${user.name}. Your account library is ready.")
        syncInternal()
    }

    /**
     * Returns the controller to the device library. It clears the view, the account, the token and
     * the cached session, closes the reader, lets the three schedulers reconcile with the
     * signed-out state, and loads the device library.
     */
    internal fun resetSignedInState() {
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
        val currentToken = token
        val currentEndpoint = apiBase
        DownloadService.cancelAccount(accountId)
        // Clear the stored session first. The best-effort revoke below sends the
        // credential captured above.
        session.clear()
        PushRegistrationManager.signOut(context, currentEndpoint, currentToken)
        resetSignedInState()
        // Revocation runs only when there was a credential. It is fire-and-forget with the
        // captured endpoint, and any failure is ignored because the local session is already gone.
        if (currentToken.isNotEmpty()) {
            scope.launch {
                runCatching { api.call(currentEndpoint, "/auth/logout", "POST", token = currentToken) }
            }
        }
        setNotice("Signed out. Account downloads remain private until you sign in again.")
    }

    /**
     * Does nothing while busy, with an empty password, or unless the confirmation is exactly
     * "DELETE". The stored session must exist and belong to the current API base. The work runs
     * under NonCancellable, so cancelling the scope does not stop the removal half-way.
     */
    internal fun removeAccount(
        password: String,
        confirmation: String,
        onFailure: (String) -> Unit
    ) {
        if (busy || password.isEmpty() || confirmation != "DELETE") return
        val current = account ?: return
        val durableSession = AccountSessionSnapshot.capture(context, current.id)
        if (durableSession == null || durableSession.endpoint != apiBase) {
            onFailure("Your account changed. Sign in to EvtaLio again.")
            return
        }
        // Fixed id for the whole removal, read from the account captured above.
        val accountId = current.id
        scope.launch {
            try {
                removingAccounts[accountId] = true
                withContext(NonCancellable) {
                    removeAccountWork(durableSession, password, confirmation, accountId, onFailure)
                }
            } catch (t: CancellationException) {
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

    /**
     * User-requested sync with feedback. "Synced" appears only when the report is complete and no
     * dirty entries remain for the owner. Otherwise the notice says changes will retry. A
     * signed-out call gets no notice.
     */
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
                throw t
            } catch (t: Exception) {
                setNotice("Saved on this device. Account sync will retry: ${t.message}")
            }
        }
    }

    /**
     * Debounced sync. Each call cancels the previous delay and starts a new 1.8 s one. Example:
     * three edits within a second cause one sync, 1.8 s after the last edit. When signed out, only
     * the cancel happens.
     */
    internal fun scheduleSync(requestBackgroundJob: Boolean = true) {
        syncLater?.cancel()
        if (account == null) return
        if (requestBackgroundJob) {
            AccountSyncScheduler.request(context)
        }
        syncLater = scope.launch {
            delay(1_800)
            runCatching { syncInternal() }
        }
    }

    /**
     * Returns null when signed out. Sync messages are posted on the scope with the account
     * captured at the start. On success and on failure alike, support reports are flushed if that
     * account is still signed in, and the library is refreshed before returning or rethrowing.
     */
    private suspend fun syncInternal(): SyncResult? {
        val signedIn = account ?: return null
        val report = try {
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
    /**
     * Set by onAppForegrounded and onAppBackgrounded. ForegroundSyncPolicy reads it to decide
     * whether a foreground sync may start.
     */
    private var foreground = false
    private var foregroundSyncJob: Job? = null

    private var releaseStatusJob: Job? = null
    private var releaseStatusGeneration = 0L
    private var releaseStatusPending = false
    /**
     * These generation counters are bumped by each new status refresh and by clearVisibleLibrary.
     * The suspend overloads receive the generation and discard results once it has moved on.
     */
    internal var accountSyncStatusGeneration = 0L
    private var accountSyncStatusJob: Job? = null
    internal var supportReportsGeneration = 0L
    private var supportReportsJob: Job? = null

    /**
     * Cancels the previous status job and claims a new generation. When signed out, it sets a
     * fixed device-library status at once. Otherwise it hands generation, owner and endpoint to
     * the suspend overload.
     */
    internal fun refreshAccountSyncStatus() {
        val generation = ++accountSyncStatusGeneration
        accountSyncStatusJob?.cancel()
        if (account == null) {
            accountSyncStatus = "Saved on this device · Export a library backup before uninstalling."
            return
        }
        val owner = accountId
        val endpoint = apiBase
        accountSyncStatusJob = scope.launch { refreshAccountSyncStatus(generation, owner, endpoint) }
    }

    /**
     * ForegroundSyncPolicy decides from foreground, sign-in, connectivity and whether a foreground
     * sync is already running, so syncs never overlap. Failures are swallowed.
     */
    internal fun requestForegroundSync() {
        if (
            !ForegroundSyncPolicy.eligible(
                foreground = foreground,
                signedIn = account != null,
                online = hasInternet,
                running = foregroundSyncJob?.isActive == true
            )
        ) return
        foregroundSyncJob = scope.launch { runCatching { syncInternal() } }
    }

    fun onAppForegrounded() {
        foreground = true
        // Validation is checked again on entering the foreground, because callback updates may
        // have been missed while in the background.
        hasInternet = connectionValidated()
        reconcileAutomaticAlerts()
        requestForegroundSync()
    }

    /**
     * Hands sync and push registration to the background schedulers while an account is signed in.
     */
    fun onAppBackgrounded() {
        foreground = false
        if (account != null) {
            AccountSyncScheduler.request(context)
            PushRegistrationScheduler.request(context)
        }
    }

    /**
     * Only a signed-in account can open the setup checklist.
     */
    fun openSetupChecklist() { if (account != null) setupChecklistRequested = true }
    fun closeSetupChecklist() { setupChecklistRequested = false }
    fun previewPreviousDeviceLibrary() {
        account?.id?.let { runBusy { loadPreviousDeviceBackupPreview(it) } }
    }
    /**
     * Saves only with a stored session for the signed-in account that matches the API base and is
     * current. On success it applies the returned settings, turns push off locally when disabled,
     * and reconciles push and alert scheduling. A failure shows a notice only if the session is
     * still current.
     */
    internal fun saveReleaseAlerts(value: ReleaseAlertSettings, choices: ReleaseAlertChoiceChanges = ReleaseAlertChoiceChanges.ALL) {
        val selectedAccount = account ?: return
        val session = AccountSessionSnapshot.capture(context, selectedAccount.id)
        if (session == null || session.endpoint != apiBase || !session.isCurrent()) return
        runCatching { releasePreferences.save(value, choices, selectedAccount.id, session.endpoint) }
            .onSuccess {
                releaseAlertSettings = it
                if (!releaseAlertSettings.pushEnabled) PushRegistrationManager.disableLocally(context)
                PushRegistrationScheduler.request(context)
                ReleaseAlertScheduler.reconcile(context)
                refreshReleaseAlertStatus()
                notice = "Library update and alert settings saved."
            }.onFailure {
                if (session.isCurrent()) notice = it.message ?: "Could not save chapter alert settings. Try again."
            }
    }

    /**
     * The optional expected owner and endpoint guard callers that captured them earlier. A null
     * value skips that comparison. When signed out, nothing happens.
     */
    fun reconcileAutomaticAlerts(expectedOwner: String? = null, expectedEndpoint: String? = null) {
        val current = account ?: return
        if (expectedOwner != null && expectedOwner != current.id) return
        if (expectedEndpoint != null && expectedEndpoint != apiBase) return
        ReleaseAlertScheduler.reconcile(context)
        refreshReleaseAlertStatus()
    }

    /**
     * When signed out, the feedback is recorded under the "device" owner. Otherwise a queued state
     * is recorded and the alert scheduler is asked to check this owner now.
     */
    fun checkReleaseAlertsNow() {
        notice = null
        if (account == null) {
            ReleaseCheckFeedback.finished("device", "Sign in before checking your account library.")
            return
        }
        ReleaseCheckFeedback.queued(accountId)
        ReleaseAlertScheduler.requestCheck(context, accountId)
    }

    /**
     * Coalescing like refresh(). A call while a job runs only marks pending. The job captures a
     * snapshot on IO and publishes it only if its generation, account and endpoint are unchanged
     * and no newer request arrived. A pending request makes it capture again instead of
     * publishing.
     */
    fun refreshReleaseAlertStatus() {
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
                    captureReleaseAlertSnapshot(selectedAccount, endpoint)
                }
                do {
                    val current = snapshot
                    // clearVisibleLibrary bumps the generation, and an account or server change
                    // makes the capture stale. Either one ends the loop with nothing published.
                    if (generation != releaseStatusGeneration || selectedAccount != account?.id || endpoint != apiBase) break
                    // `!= false` lets a snapshot with no session through, for example when signed
                    // out, and rejects one whose session is no longer current.
                    if (!releaseStatusPending && current != null && current.session?.isCurrent() != false) {
                        releaseAlertSettings = current.settings
                        releaseAlertDesiredSettings = current.desired
                        releaseAlertStatus = current.status
                        pushStatus = current.push
                        notificationSetupWanted = current.wantsNotifications
                    }
                    // A request arrived during the capture, for example from a preference change,
                    // so the account and endpoint are captured again and the snapshot is read once
                    // more.
                    if (!releaseStatusPending) break
                    releaseStatusPending = false
                    selectedAccount = account?.id
                    endpoint = apiBase
                    snapshot = withContext(Dispatchers.IO) { captureReleaseAlertSnapshot(selectedAccount, endpoint) }
                } while (true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Keep the current state if the snapshot read fails.
            } finally {
                // Only the job of the latest generation clears the reference. A superseded job
                // cannot null out a newer job.
                if (generation == releaseStatusGeneration) releaseStatusJob = null
            }
        }
    }

    /**
     * A notification for another owner is refused with a notice. A title missing from the library
     * gets its own notice.
     */
    fun handleReleaseNotification(owner: String, id: String) {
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
    /**
     * Same pattern as the sync status, but it also runs when signed out, passing the "device"
     * owner.
     */
    internal fun refreshSupportReports() {
        val generation = ++supportReportsGeneration
        supportReportsJob?.cancel()
        val selectedAccount = accountId
        val endpoint = apiBase
        supportReportsJob = scope.launch { refreshSupportReports(generation, selectedAccount, endpoint) }
    }

    fun openSupport(category: String = "suggestion") {
        // An unknown category falls back to "suggestion".
        supportCategory = category.takeIf { it in SupportReportPolicy.categories } ?: "suggestion"
        supportError = null
        supportCompose = SupportReportContext()
    }
    fun openSupportHistory() { refreshSupportReports(); supportHistoryVisible = true }
    fun closeSupportHistory() { supportHistoryVisible = false }
    fun closeSupportCompose() { supportCompose = null; supportError = null }

    /**
     * Builds a sanitized problem report from what is known. The address is the chapter's when a
     * chapter is given and the title's otherwise. An HTTP status is included only for
     * SourceException failures.
     */
    private fun loadProblem(
        manga: MangaTitle?,
        chapter: MangaChapter?,
        failure: Throwable? = null
    ) = SupportReportContext(
        title = manga?.title.orEmpty(),
        source = manga?.source.orEmpty(),
        chapter = chapter?.title.orEmpty(),
        url = chapter?.url ?: manga?.url.orEmpty(),
        httpStatus = (failure as? SourceException)?.statusCode,
        failure = failure?.message.orEmpty()
    ).sanitized()

    fun reportTitleProblem(manga: MangaTitle, chapter: MangaChapter? = null) {
        supportCategory = "manga_load"
        supportError = null
        supportCompose = loadProblem(manga, chapter)
    }

    /**
     * Page indexes are zero-based, so page 0 is written as "Page 1: ". The text is cut to 800
     * characters and sanitized again after the copy.
     */
    fun reportReaderProblem(page: Int? = null, error: String = "") {
        supportCategory = "manga_load"
        supportError = null
        supportCompose = loadProblem(activeTitle, activeChapter).copy(
            failure = (page?.let { "Page ${it + 1}: " }.orEmpty() + error).take(800)
        ).sanitized()
    }

    fun reportLastLoadProblem() {
        lastLoadFailure?.let { failure ->
            supportCategory = "manga_load"
            supportError = null
            supportCompose = failure
        }
    }

    /**
     * Counts browser documents. onBrowserPageChanged and requestBrowser bump it. Recovery checks
     * compare a captured value with it to reject results from a page that has since been replaced.
     */
    private var browserDocument = 0L
    private var readerCatalogJob: Job? = null

    /**
     * Requires a signed-in account. The report is saved on IO. Follow-up work runs only if the
     * same account is still signed in, and errors go to supportError instead of the notice.
     */
    fun submitSupport(category: String, message: String, details: SupportReportContext) {
        val owner = account ?: run {
            supportError = "Sign in from Account to submit this report."
            return
        }
        val endpoint = apiBase
        scope.launch {
            supportSending = true
            try {
                withContext(Dispatchers.IO) {
                    submitSupportReport(owner, endpoint, category, message, details)
                }
                // Skip the follow-up work when the account changed while the report was being saved.
                if (account?.id == owner.id) {
                    supportCompose = null
                    supportError = null
                    refreshSupportReports()
                    supportHistoryVisible = true
                    AccountSyncScheduler.request(context)
                    flushSupportReports()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                supportError = error.message ?: "Could not save the report. Try again."
            } finally {
                supportSending = false
            }
        }
    }

    /**
     * Flushes the queued reports again, with supportSending set for the duration of the flush.
     */
    fun retrySupportReports() {
        scope.launch {
            supportSending = true
            try {
                flushSupportReports()
            } finally {
                supportSending = false
            }
        }
    }

    private suspend fun flushSupportReports() {
        val owner = account ?: return
        val ownerToken = token
        val endpoint = apiBase
        // Keep sending only while the same account, token and endpoint are still active.
        SupportReportClient(context).flush(endpoint, owner, ownerToken) {
            account?.id == owner.id && token == ownerToken && apiBase == endpoint
        }
        // The list is refreshed only when the same account is still signed in after the flush.
        if (account?.id == owner.id) refreshSupportReports()
    }

    /**
     * Addresses that SourceParser.safeUrl rejects only produce a notice. Otherwise any source
     * reader is left, recovery and the last failure are dropped, the document counter moves on,
     * and the browser is told to navigate.
     */
    fun requestBrowser(url: String) {
        val safeUrl = SourceParser.safeUrl(url, url) ?: run {
            notice = "Enter a valid HTTPS website address."
            return
        }
        leaveSourceReaderFallback()
        downloadRecovery = null
        browserDocument += 1
        lastLoadFailure = null
        browserUrl = safeUrl
        browserNavigationUrl = safeUrl
        observedBrowserPage = null
        detected = null
    }

    fun acknowledgeBrowserNavigation() { browserNavigationUrl = null }

    /** Keeps the address the browser was showing, so Browse reopens there. */
    fun updateBrowserAddress(url: String) { browserUrl = url }

    /**
     * The document counter moves on for a new document, a different sanitized address, or a null
     * address. Example: the same page reported twice without newDocument leaves the counter
     * unchanged. A null address also drops any download recovery.
     */
    fun onBrowserPageChanged(url: String?, newDocument: Boolean = false) {
        val safeUrl = url?.let { SourceParser.safeUrl(it, it) }
        if (newDocument || observedBrowserPage != safeUrl || url == null) browserDocument += 1
        observedBrowserPage = safeUrl
        if (url == null) downloadRecovery = null
    }

    fun canOpenMangaHubReader(url: String): Boolean = observedMangaHubChapter(url) != null && !requiresSourceReader(url)

    /**
     * Opens the manual chapter reader only for the chapter the browser actually shows. The title
     * comes from exactly one matching library entry; with none or several, it comes from the
     * detected page when that page is the same chapter.
     */
    fun openMangaHubReader(url: String) {
        val chapter = observedMangaHubChapter(url) ?: return
        if (requiresSourceReader(url)) return
        val title = library
            .filter { chapter.matchesTitleUrl(it.manga.url) }
            .singleOrNull()
            ?.manga
            ?: detected?.takeIf { SourceReaderFallback.chapterAt(it.url) == chapter }?.title
        val fallback = SourceReaderFallback.manual(accountId, apiBase, chapter, title)
        pendingRead = false
        lastLoadFailure = null
        browserNavigationUrl = null
        browserUrl = observedBrowserPage ?: error("Required value was null.")
        sourceReaderFallback = fallback
        notice = null
    }

    /**
     * Returns the chapter only when the given address and the observed page resolve to the same
     * chapter.
     */
    private fun observedMangaHubChapter(url: String): SourceReaderFallback.Chapter? {
        val chapter = SourceReaderFallback.chapterAt(url) ?: return null
        return chapter.takeIf { SourceReaderFallback.chapterAt(observedBrowserPage.orEmpty()) == it }
    }

    /**
     * True when an active fallback recognizes the address for the current account and API base.
     */
    fun requiresSourceReader(url: String): Boolean = sourceReaderChapter(url) != null

    /**
     * Checks a pending navigation first, then the observed page, then the saved address.
     */
    internal val sourceReaderVisible: Boolean
        get() = requiresSourceReader(browserNavigationUrl ?: observedBrowserPage ?: browserUrl)

    fun sourceReaderChapterTitle(url: String): String? {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return null
        return fallback.chapterTitle(chapter)
    }

    fun leaveSourceReaderFallback() {
        sourceReaderFallback = null
        offeredSourceReader = null
    }

    /**
     * Returns null when no fallback is active or the fallback does not claim the address for this
     * account and endpoint.
     */
    private fun sourceReaderChapter(url: String): Pair<SourceReaderFallback, SourceReaderFallback.Chapter>? {
        val fallback = sourceReaderFallback ?: return null
        val chapter = fallback.chapter(accountId, apiBase, url) ?: return null
        return fallback to chapter
    }

    /**
     * Handles only a SourceException that requires the source reader, and only if
     * SourceReaderFallback.confirmed produces a fallback. Returns true when handled, so callers
     * skip their own browser fallback. With offerFirst the fallback is only offered; otherwise it
     * is shown at once.
     */
    private fun openSourceReader(
        manga: MangaTitle,
        chapter: MangaChapter,
        failure: Throwable,
        offerFirst: Boolean = false,
    ): Boolean {
        if (failure !is SourceException || !failure.sourceReaderRequired) return false
        // The diagnostic keeps title, source and address but drops the failure text.
        val diagnostic = loadProblem(manga, chapter, failure).copy(failure = "")
        val fallback = SourceReaderFallback.confirmed(
            accountId,
            apiBase,
            manga,
            chapter,
            failure,
            diagnostic,
        ) ?: return false
        if (offerFirst) offeredSourceReader = fallback else showSourceReader(fallback, fallback.url)
        return true
    }

    /**
     * Accepted only while the reader still shows the same owner, endpoint and title, and the
     * offered chapter equals the open chapter.
     */
    fun acceptOfferedSourceReader() {
        val offered = offeredSourceReader ?: return
        if (!readerOpen || offered.owner != accountId || offered.endpoint != apiBase || offered.mangaId != activeTitle?.id) return
        if (SourceReaderFallback.chapterAt(offered.url) != SourceReaderFallback.chapterAt(activeChapter?.url.orEmpty())) return
        showSourceReader(offered, offered.url)
    }

    /**
     * requestBrowser clears sourceReaderFallback, so the fallback is set after it; the other order
     * would lose it.
     */
    private fun showSourceReader(fallback: SourceReaderFallback, chapterUrl: String) {
        readerProgressWriter.invalidate()
        readerCatalogJob?.cancel()
        readerOpen = false
        pendingRead = false
        requestBrowser(chapterUrl)
        sourceReaderFallback = fallback
        notice = null
    }

    /**
     * Reuses the fallback's diagnostic with this chapter's title and address.
     */
    fun reportSourceReaderProblem(url: String) {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return
        supportCategory = "manga_load"
        supportError = null
        supportCompose = fallback.diagnostic.copy(
            chapter = fallback.chapterTitle(chapter),
            url = chapter.url,
        ).sanitized()
    }

    /**
     * Offered only when a library entry matches the fallback's title.
     */
    fun canSaveSourceReaderChapter(url: String): Boolean {
        val (fallback, _) = sourceReaderChapter(url) ?: return false
        return library.any { fallback.matchesTitle(it.manga) }
    }

    fun saveSourceReaderChapter(url: String) {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return
        scope.launch { saveReaderChapter(fallback, chapter) }
    }

// This part of the MangaAppController class covers detecting
// a page and saving it to the library, opening detected and saved chapters, resuming reads,
// and finding a ready download for a chapter. It uses these members declared in other parts:
//   val releaseAlertSettings: ReleaseAlertSettings
//   var notificationLibraryEntry: LibraryEntry? (private set)
//   internal var readerResumeChoice: ReaderResumeChoice? (private set)
//   val downloads: List<DownloadRecord>
//   var notice: String
//   var detected: DetectedPage? (private set)
//   var activeTitle: MangaTitle?
//   var browserUrl: String (private set)
//   internal val accountId: String
//   fun scheduleSync(requestBackgroundJob: Boolean), where requestBackgroundJob has a default
//   fun requestBrowser(url: String)
//   fun requiresSourceReader(url: String): Boolean
//   fun openChapter(requested: MangaTitle, requestedChapter: MangaChapter)
//   fun openParsed(title: MangaTitle, chapter: MangaChapter, manifest: JSONObject, startAtLastPage: Boolean), where startAtLastPage has a default
//   private fun acceptDownloadRecovery(chapterUrl: String, manifest: JSONObject)

    fun acceptDetection(rawJson: String, url: String) {
        // Every failure inside, including a JSON parse error, ends in the same notice. A `return`
        // inside the lambda leaves acceptDetection, because runCatching is inline.
        runCatching {
            if (requiresSourceReader(url)) return

            // For sources without native reading, only the address is kept and any previous
            // detection is cleared.
            if (!SourceCatalog.nativeAllowed(url)) {
                browserUrl = url
                detected = null
                return
            }

            // A JSON string whose content is itself JSON is parsed a second time. Anything that is
            // not an object ends the call silently.
            val parsed = JSONTokener(rawJson).nextValue().let {
                if (it is String) JSONTokener(it).nextValue() else it
            } as? JSONObject ?: return
            // Drop any personal server id the page supplied.
            parsed.remove("personalServerId")
            // Detection results for another page are ignored. Trailing slashes do not count.
            if (parsed.optString("url").trimEnd('/') != url.trimEnd('/')) return
            browserUrl = url
            val kind = parsed.optString("kind", "unknown")
            // Without a titleUrl, the part before "/chapter/" is used. If the address has no
            // "/chapter/", substringBefore returns the whole address.
            val titleUrl = parsed.optString("titleUrl").ifBlank { url.substringBefore("/chapter/") }

            // Chapters are deduplicated by address and capped at 15,000.
            val chapters = (parsed.optJSONArray("chapters") ?: JSONArray()).objects()
                .map(MangaChapter::fromJson)
                .distinctBy(MangaChapter::url)
                .take(15_000)
            val detectedTitle = parsed.optString("title").ifBlank { "Manga" }
            val title = MangaTitleText.cleanJoinedAlternate(detectedTitle, titleUrl)
            // A title is built only when the page kind is known. Its id is stableId of the title
            // address. The source falls back to the page host, and the cover falls back to the
            // saved entry's cover.
            val detectedManga = if (kind != "unknown") {
                MangaTitle(
                    stableId(titleUrl),
                    title,
                    titleUrl,
                    parsed.optString("source").ifBlank { URI(url).host ?: "" },
                    parsed.optString("coverUrl").ifBlank {
                        store.entry(accountId, stableId(titleUrl))?.manga?.coverUrl.orEmpty()
                    },
                    chapters,
                    PublicationMetadata.status(parsed.optString("seriesStatus")),
                )
            } else null
            // optDouble returns NaN for a missing number. abs(NaN) <= MAX_VALUE is false, and so
            // is infinity, so only finite numbers are kept. Example: no chapterNumber gives null.
            val chapter = if (kind == "chapter") {
                MangaChapter(
                    stableId(url),
                    parsed.optString("chapterTitle", "Chapter"),
                    url,
                    parsed.optDouble("chapterNumber").takeIf { abs(it) <= Double.MAX_VALUE },
                    parsed.optBoolean("locked"),
                )
            } else null
            val imageUrls = (parsed.optJSONArray("imageUrls") ?: JSONArray()).strings()
            detected = DetectedPage(kind, detectedManga, chapter, imageUrls, url)
            detectedManga?.let { manga ->
                val saved = store.activeSourceTitle(accountId, manga)
                // An already saved title gets the observed chapters merged into its stored
                // catalog.
                if (saved != null) {
                    val updated = store.updateEntry(accountId, saved.manga.id) { currentEntry ->
                        val catalogComplete = if (kind == "title") {
                            parsed.optBoolean("catalogComplete", true)
                        } else {
                            false
                        }
                        val trustedChapters = ReleaseAlertPolicy.catalog(
                            current = currentEntry.manga.chapters,
                            observed = chapters,
                            complete = catalogComplete,
                        )
                        val baselined = LibraryReleasePolicy.withCatalog(
                            entry = currentEntry,
                            chapters = trustedChapters,
                            detectedAt = System.currentTimeMillis(),
                        )
                        // Keeps the baselined entry, and takes the new title, the new cover when
                        // it is not blank, and the parsed series status when one was found.
                        baselined.copy(
                            manga = currentEntry.manga.copy(
                                title = manga.title,
                                coverUrl = manga.coverUrl.ifBlank { currentEntry.manga.coverUrl },
                                chapters = baselined.manga.chapters,
                                seriesStatus = manga.seriesStatus
                                    ?: currentEntry.manga.seriesStatus,
                            ),
                        )
                    }
                    if (updated != null && activeTitle?.id == saved.manga.id) {
                        activeTitle = updated.manga
                    }
                }
            }
            // A readable chapter page becomes the current manifest and is offered to any waiting
            // download recovery. If an earlier load failed and set pendingRead, it opens now. kind
            // "chapter" is not "unknown", so detectedManga is set.
            if (kind == "chapter" && imageUrls.isNotEmpty() && chapter != null) {
                currentManifest = parsed
                acceptDownloadRecovery(url, parsed)
                if (pendingRead) {
                    pendingRead = false
                    openParsed(detectedManga!!, chapter, parsed)
                }
            }
        }.onFailure {
            notice = "This page could not be detected. Wait for it to load, then try Detect."
        }
    }

    fun savedBrowserTitle(title: MangaTitle?): LibraryEntry? =
        title?.let { store.activeSourceTitle(accountId, it) }

    fun openSavedBrowserTitle(title: MangaTitle) {
        notificationLibraryEntry = store.activeSourceTitle(accountId, title)
    }

    fun addDetected() { detected?.title?.let(::addTitle) }

    /**
     * Stores the title with the current time. When alerts are enabled, the release alert ledger is
     * seeded with the saved entry, and use closes the ledger afterwards.
     */
    fun addTitle(manga: MangaTitle): LibraryEntry {
        val saved = store.addSourceTitle(accountId, manga, System.currentTimeMillis())
        if (releaseAlertSettings.enabled) {
            ReleaseAlertLedger(context).use { it.seed(accountId, listOf(saved)) }
        }
        if (activeTitle?.id == saved.manga.id) activeTitle = saved.manga
        notice = "Saved in your library."
        scheduleSync()
        return saved
    }

    /**
     * Chapter pages open directly. Title pages are saved first if needed and then opened like a
     * library entry.
     */
    fun readDetected() {
        val current = detected ?: return
        if (current.kind == "chapter") {
            openDetectedChapter()
            return
        }
        val manga = current.title ?: return
        val entry = store.activeSourceTitle(accountId, manga) ?: addTitle(manga)
        openEntry(entry.manga.id)
    }

    /**
     * Prefers the saved copy of the title. Without images, the chapter is loaded through
     * openChapter. With images, it opens from the current manifest, or from a minimal manifest
     * built from the detection.
     */
    fun openDetectedChapter() {
        val current = detected
        if (current == null || requiresSourceReader(current.url)) return
        val manga = current.title?.let { store.activeSourceTitle(accountId, it)?.manga ?: it } ?: return
        val chapter = current.chapter ?: return
        if (current.imageUrls.isEmpty()) {
            openChapter(manga, chapter)
        } else {
            openParsed(
                manga,
                chapter,
                currentManifest ?: JSONObject()
                    .put("url", current.url)
                    .put("chapterUrl", current.url)
                    .put("imageUrls", JSONArray(current.imageUrls)),
            )
        }
    }

    /**
     * When the store reports a resume choice for the entry, the UI is asked to pick one and
     * nothing opens yet.
     */
    fun openEntry(id: String) {
        val entry = store.entry(accountId, id) ?: return
        val choice = store.readerResumeChoice(accountId, entry)
        if (choice != null) {
            readerResumeChoice = choice
            return
        }
        openSavedEntry(entry)
    }

    internal fun dismissReaderResumeChoice() {
        readerResumeChoice = null
    }

    /**
     * When the store cannot resolve the choice, the entry is opened from the start again, which
     * may ask again. Choosing the device position schedules a sync.
     */
    internal fun chooseReaderResume(useDevice: Boolean) {
        val choice = readerResumeChoice ?: return
        readerResumeChoice = null
        if (!store.resolveReaderResume(accountId, choice, useDevice)) {
            openEntry(choice.titleId)
            return
        }
        store.entry(accountId, choice.titleId)?.let(::openSavedEntry)
        if (useDevice) scheduleSync()
    }

    /**
     * Chapter order of preference: the catalog chapter with the resume id, then a chapter rebuilt
     * from the resume address, then the lowest-numbered unlocked chapter with unnumbered ones
     * last. Example: chapters 3, 1 (locked) and 2 give chapter 2.
     */
    private fun openSavedEntry(entry: LibraryEntry) {
        val manga = entry.manga
        val chapter = manga.chapters.firstOrNull { it.id == entry.resumeChapterId } ?: entry.resumeChapterUrl
            ?.takeIf(String::isNotBlank)
            ?.let {
                MangaChapter(
                    entry.resumeChapterId.ifBlank { stableId(it) },
                    entry.resumeChapterTitle.ifBlank { "Continue reading" },
                    it,
                )
            }
            ?: manga.chapters.filterNot(MangaChapter::locked).minByOrNull { it.number ?: Double.MAX_VALUE }
        // With no chapter at all, the bundled sample gets a notice and any other title opens its
        // page in the browser.
        if (chapter != null) openChapter(manga, chapter) else {
            pendingRead = false
            if (manga.source == "Bundled sample") {
                notice = "The bundled sample is no longer included."
            } else {
                requestBrowser(manga.url)
            }
        }
    }

    /**
     * Opens the newly released chapter, otherwise the latest one after the resume point, otherwise
     * nothing.
     */
    fun openNewChapter(id: String) {
        val entry = store.entry(accountId, id) ?: return
        val chapter = LibraryReleasePolicy.newChapter(entry) ?: LibraryReleasePolicy.latestAfterResume(entry)
            ?: return
        openChapter(entry.manga, chapter)
    }

    /**
     * Three lookups, each requiring complete(): the record with the exact id
     * stableId("mangaId:chapterId"), then the in-memory list by chapter id, then, for the source
     * with catalog id "mangahub", any stored record whose chapter is an alias of this one.
     */
    private fun readyDownload(
        owner: String,
        manga: MangaTitle,
        chapter: MangaChapter,
    ): DownloadRecord? {
        // A download is ready when it belongs to this title, finished, and all its pages still exist.
        fun complete(record: DownloadRecord): Boolean = record.mangaId == manga.id &&
            record.state == "complete" &&
            record.localPages.isNotEmpty() &&
            record.localPages.all { File(it).isFile }

        val downloadId = stableId(manga.id + ":" + chapter.id)
        store.download(owner, downloadId)?.takeIf { complete(it) }?.let { return it }
        // The in-memory downloads list belongs to the current account, so it is consulted only for
        // that owner.
        val promoted = if (owner == accountId) {
            downloads.firstOrNull { complete(it) && it.chapter.id == chapter.id }
        } else null
        if (promoted != null) return promoted
        if (SourceCatalog.forUrl(manga.url)?.id != "mangahub") return null
        return store.downloads(owner).firstOrNull { record ->
            complete(record) && MHubCatalogAliasPolicy.matches(record.chapter, chapter, manga)
        }
    }

    /**
     * Uses the saved copy of the title and its chapter, keeps a lock flag from either copy, and
     * resolves aliases. It stops at locked chapters, bundled samples without a download, and
     * non-native sources. Otherwise it opens the reader and takes pages from a local download, a
     * personal server download, or the source engine.
     */
    fun openChapter(requested: MangaTitle, requestedChapter: MangaChapter) {
        val durable = store.activeSourceTitle(accountId, requested)
        var manga = durable?.manga ?: requested
        var chapter = manga.chapters.firstOrNull { it.id == requestedChapter.id } ?: requestedChapter
        chapter = MHubCatalogAliasPolicy.resolved(
            chapter.copy(locked = chapter.locked || requestedChapter.locked),
            manga
        )
        // Any explicit open cancels a pending automatic open from detection.
        pendingRead = false
        if (chapter.locked) {
            setNotice("This chapter is locked by its source. Open an accessible chapter.")
            return
        }
        if (manga.source == "Bundled sample") {
            val ready = readyDownload(accountId, manga, chapter) ?: run {
                setNotice("The bundled sample is no longer included.")
                return
            }
            openDownload(ready)
            return
        }
        if (!SourceCatalog.nativeAllowed(manga.url)) {
            val site = SourceCatalog.forUrl(manga.url)
            setNotice(site?.reason ?: "Open this source in its website reader.")
            requestBrowser(manga.url)
            return
        }
        readerProgressWriter.invalidate()
        setBackwardLandingChapterId(null)
        activeTitle = manga
        activeChapter = chapter
        setReaderPages(emptyList())
        // The reader opens with no pages, which callers treat as loading until pages arrive.
        readerOpen = true

        val previous = store.entry(accountId, manga.id)
        // The saved resume chapter, from the stored catalog or rebuilt from its saved URL.
        val savedChapter = previous?.let { entry ->
            entry.manga?.chapters?.firstOrNull { it.id == entry.resumeChapterId }
                ?: entry.resumeChapterUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    MangaChapter(entry.resumeChapterId, entry.resumeChapterTitle, url)
                }
        }
        // Example: the stored resume chapter is this chapter, by id or alias, so its page and
        // offset are restored. Any other chapter starts at page 0, offset 0.
        val sameChapter = previous?.resumeChapterId == chapter.id ||
            (savedChapter != null && MHubCatalogAliasPolicy.matches(savedChapter, chapter, manga))
        readerPage = if (sameChapter) previous?.page ?: 0 else 0
        readerOffset = if (sameChapter) previous?.offset ?: 0f else 0f
        loadPrefs(manga.id)
        leaveSourceReaderFallback()

        // Local pages open at once. The position is saved immediately and the chapter list is
        // filled in the background.
        readyDownload(accountId, manga, chapter)?.let { ready ->
            currentManifest = null
            setReaderPages(ready.localPages)
            saveProgress(readerPage, readerOffset)
            hydrateReaderCatalog(manga)
            return
        }

        if (manga.url.startsWith("evtalio-local:")) {
            readerOpen = false
            setNotice("These local pages are missing. Import the original CBZ/ZIP file again.")
            return
        }
        if (manga.url.startsWith("evtalio-personal:")) {
            readerOpen = false
            queueDownload(manga, chapter, openManifest = null)
            setNotice("Saving this chapter from your personal server. Open it in Downloads when complete.")
            return
        }

        val expectedAccount = accountId
        val expectedServer = apiBase
        // Loads from the source. The result is applied only if the reader still shows this chapter
        // for the same account and server. On failure, the source reader is offered first.
        // Otherwise the reader closes, the browser opens the chapter with pendingRead set, and the
        // failure is kept for reporting.
        runBusy {
            try {
                val parsed = engine.loadChapter(chapter.url)
                if (isCurrentChapter(expectedAccount, expectedServer, manga, chapter)) {
                    openParsed(manga, chapter, parsed)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                if (!isCurrentChapter(expectedAccount, expectedServer, manga, chapter)) return@runBusy
                if (openSourceReader(manga, chapter, failure, offerFirst = true)) return@runBusy
                readerOpen = false
                pendingRead = true
                requestBrowser(chapter.url)
                setLastLoadFailure(loadProblem(manga, chapter, failure))
                setNotice("Open the chapter in Browse, then Detect/Read. ${failure.message.orEmpty()}")
            }
        }
    }

    private fun isCurrentChapter(
        expectedAccount: String,
        expectedServer: String,
        manga: MangaTitle,
        chapter: MangaChapter
    ): Boolean = expectedAccount == accountId &&
        expectedServer == apiBase &&
        activeTitle?.id == manga.id &&
        activeChapter?.id == chapter.id &&
        readerOpen

    /**
     * Validates the manifest, merges its catalog into a saved title when the manifest says the
     * catalog is complete, resolves the chapter against the merged list, rewrites the manifest's
     * addresses to that chapter, picks the start position and publishes the reader state.
     */
    private fun openParsed(
        manga: MangaTitle,
        chapter: MangaChapter,
        manifest: JSONObject,
        startAtLastPage: Boolean = false
    ) {
        if (chapter.locked || manifest.optBoolean("locked")) {
            setNotice("This chapter requires source access.")
            return
        }
        val pages = (manifest.optJSONArray("imageUrls") ?: JSONArray()).strings()
        if (pages.isEmpty()) {
            setNotice("No readable chapter pages found.")
            return
        }
        readerProgressWriter.invalidate()
        val previous = store.entry(accountId, manga.id)
        val releaseChapters = (manifest.optJSONArray("chapters") ?: JSONArray()).objects()
            .map { MangaChapter.fromJson(it) }
            .distinctBy { it.id }
        // The manifest's chapter list counts as authoritative only when it says the catalog is
        // complete and the list is non-empty.
        val releaseAuthoritative = manifest.optBoolean("catalogComplete") && releaseChapters.isNotEmpty()
        val latestCover = manifest.optString("coverUrl")
        val updatedAt = System.currentTimeMillis()
        // Merging happens only for a saved title. An unsaved one is created further down from
        // displayTitle.
        val mergedRelease = if (releaseAuthoritative && previous != null) {
            store.mergeReleaseCatalog(
                accountId,
                manga.id,
                manga.url,
                releaseChapters,
                latestCover,
                updatedAt,
                true,
                manifest.optString("seriesStatus")
            )
        } else {
            null
        }
        val mergedTitle = mergedRelease?.manga
        // Without a merged catalog, keep the known chapters, else the release list, else the library copy.
        val chapters = if (releaseAuthoritative) {
            releaseChapters
        } else {
            manga.chapters.ifEmpty {
                releaseChapters.ifEmpty {
                    previous?.manga?.chapters.orEmpty()
                }
            }
        }
        val displayTitle = mergedTitle ?: manga.copy(chapters = chapters)
        val currentChapter = previous?.manga?.chapters?.firstOrNull { it.id == chapter.id }
            ?: chapter
        val resolvedChapter = MHubCatalogAliasPolicy.resolved(
            currentChapter.copy(locked = currentChapter.locked || chapter.locked),
            displayTitle
        )
        if (resolvedChapter.locked) {
            setNotice("This chapter requires source access.")
            return
        }
        // Copies the manifest with both addresses pointing at the resolved chapter. queueDownload
        // compares these addresses with chapter.url before reusing this manifest.
        val sourceManifest = JSONObject(manifest.toString())
            .put("chapterUrl", resolvedChapter.url)
            .put("url", resolvedChapter.url)
        setBackwardLandingChapterId(resolvedChapter.id.takeIf { startAtLastPage })
        activeTitle = displayTitle
        activeChapter = resolvedChapter
        currentManifest = sourceManifest
        val resumeEntry = mergedRelease ?: previous
        val resumePlace = resumeEntry?.let { ReaderResumePlace.from(it) }
        // Counts as the same chapter by id, by address ignoring a trailing slash, or by alias
        // match.
        val sameChapter = resumePlace != null && (resumePlace.chapterId == resolvedChapter.id ||
            resumePlace.chapterUrl.trimEnd('/') == resolvedChapter.url.trimEnd('/') ||
            (resumePlace.chapterUrl.isNotEmpty() &&
                MHubCatalogAliasPolicy.matches(
                    MangaChapter(
                        resumePlace.chapterId,
                        resumePlace.chapterTitle,
                        resumePlace.chapterUrl
                    ),
                    resolvedChapter,
                    displayTitle
                )))
        // Backwards navigation starts on the last page. A resumed page is clamped. Example: a
        // saved page 30 in a 25-page chapter opens page 24.
        readerPage = when {
            startAtLastPage -> pages.lastIndex
            sameChapter -> resumeEntry?.page?.coerceIn(0, pages.lastIndex) ?: 0
            else -> 0
        }
        readerOffset = when {
            startAtLastPage -> 1f
            sameChapter -> resumeEntry?.offset ?: 0f
            else -> 0f
        }
        setReaderPages(pages)
        readerOpen = true
        loadPrefs(manga.id)
        // An unsaved title gets an entry first, so the progress save right after has something to
        // update.
        if (previous == null) {
            store.updateEntry(accountId, manga.id, LibraryEntry(displayTitle)) { it }
        }
        saveProgress(readerPage, readerOffset)
        hydrateReaderCatalog(displayTitle, releaseAuthoritative = releaseAuthoritative)
    }

    /**
     * For the source with catalog id "mangahub", the chapter list is fetched unless the catalog is
     * already authoritative or there is no network. For other sites, only one of three listed site
     * ids with fewer than 3 known chapters qualifies. A previous fetch is cancelled.
     */
    private fun hydrateReaderCatalog(
        manga: MangaTitle,
        releaseAuthoritative: Boolean = false
    ) {
        val siteId = SourceCatalog.forUrl(manga.url)?.id
        if (siteId == "mangahub") {
            if (releaseAuthoritative || context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork == null) return
        } else if (manga.chapters.size >= 3 || siteId !in setOf("flame", "vortex", "asmotoon")) return
        val owner = accountId
        readerCatalogJob?.cancel()
        readerCatalogJob = scope.launch { hydrateReaderCatalogJob(owner, this@MangaAppController, manga) }
    }

    /**
     * The position is saved first, and the chapter is marked read when completed. Then the next
     * chapter opens from a download, is queued from a personal server, refuses when offline, or
     * loads from the source. The loaded result is applied only while the same chapter is still
     * open.
     */
    fun advanceToNextChapter(completed: Boolean) {
        if (!canAdvanceChapter) return
        val manga = activeTitle ?: return
        val current = activeChapter ?: return
        val next = nextReaderChapter() ?: return
        val owner = accountId
        val endpoint = apiBase
        if (next.locked) {
            setNotice("${next.title} is locked by its source. Your current reading position is saved.")
            return
        }
        saveProgress(readerPage, readerOffset)
        // Marked before leaving, so the read mark goes to the chapter being left and not to the
        // next one.
        if (completed) markCurrentChapterRead()
        val downloaded = readyDownload(owner, manga, next)
        if (downloaded != null) {
            openDownload(downloaded)
            saveProgress(readerPage, readerOffset)
            return
        }
        if (manga.url.startsWith("evtalio-personal:")) {
            queueDownload(manga, next, null)
            setNotice("Saving ${next.title} from your personal server. Your current chapter is kept.")
            return
        }
        val offline = context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork == null
        if (offline) {
            setNotice("${next.title} is not downloaded on this device. Reconnect to read it or save it offline first.")
            return
        }
        scope.launch {
            setBusy(true)
            try {
                val parsed = engine.loadChapter(next.url)
                // Only apply the result if the reader still shows the same chapter for the same account.
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id
                ) {
                    openParsed(manga, next, parsed)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures are handled only while the same chapter is still open. openSourceReader
                // shows the source reader at once here. A 401, 403 or "browser_required" failure
                // falls back to the browser with pendingRead set, so the detected page opens
                // automatically.
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id &&
                    !openSourceReader(manga, next, error)
                ) {
                    if (
                        error is SourceException &&
                        (error.statusCode in setOf(401, 403) || error.failureKind == "browser_required")
                    ) {
                        setReaderOpen(false)
                        pendingRead = true
                        requestBrowser(next.url)
                        setNotice(
                            "Open the next chapter normally in Browse. Complete any source check; " +
                                "EvtaLio will detect its readable pages.",
                        )
                    } else setNotice(
                        "Could not open ${next.title}. Your current chapter is kept. ${error.message.orEmpty()}",
                    )
                }
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Works like advanceToNextChapter without the read mark, and lands on the previous chapter's
     * last page. A downloaded previous chapter is set up directly instead of through openDownload,
     * so it can start at the last page with offset 1.
     */
    fun advanceToPreviousChapter() {
        if (!canRetreatChapter) return
        val manga = activeTitle ?: return
        val current = activeChapter ?: return
        val previous = previousReaderChapter() ?: return
        val owner = accountId
        val endpoint = apiBase
        if (previous.locked) {
            setNotice("${previous.title} is locked by its source. Your current reading position is saved.")
            return
        }
        saveProgress(readerPage, readerOffset)
        val downloaded = readyDownload(owner, manga, previous)
        if (downloaded != null) {
            setBackwardLandingChapterId(previous.id)
            // Prefers the stored copy of the title so its catalog is current.
            val storedTitle = store.entry(owner, manga.id)?.manga ?: manga
            setActiveTitle(storedTitle)
            setActiveChapter(previous)
            currentManifest = null
            setReaderPage(downloaded.localPages.lastIndex)
            setReaderOffset(1f)
            setReaderPages(downloaded.localPages)
            setReaderOpen(true)
            loadPrefs(manga.id)
            saveProgress(readerPage, readerOffset)
            return
        }
        if (manga.url.startsWith("evtalio-local:")) {
            setNotice("The local pages for ${previous.title} are missing. Import the original archive again. Your current chapter is kept.")
            return
        }
        if (manga.url.startsWith("evtalio-personal:")) {
            queueDownload(manga, previous, null)
            setNotice("Saving ${previous.title} from your personal server. Your current chapter is kept.")
            return
        }
        val offline = context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork == null
        if (offline) {
            setNotice("${previous.title} is not downloaded on this device. Reconnect to read it or save it offline first. Your current chapter is kept.")
            return
        }
        scope.launch {
            setBusy(true)
            try {
                val parsed = engine.loadChapter(previous.url)
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id
                ) {
                    // true starts the loaded chapter on its last page.
                    openParsed(manga, previous, parsed, true)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id &&
                    !openSourceReader(manga, previous, error)
                ) {
                    setLastLoadFailure(loadProblem(manga, previous, error))
                    setNotice(
                        "Could not open ${previous.title}. Your current chapter is kept. ${error.message.orEmpty()}",
                    )
                }
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Ignored while busy, and runs under runBusy with the captured owner and endpoint.
     */
    fun openDownloadSource(record: DownloadRecord) {
        if (busy) return
        val owner = accountId
        val endpoint = apiBase
        runBusy { DownloadSourceOpen(owner, this, endpoint, record)() }
    }

    // A recovery request is stale once the account, endpoint or browser document has changed.
    internal fun recoveryIsCurrent(request: DownloadRecoveryRequest, document: Long? = null): Boolean =
        downloadRecovery === request &&
            request.owner == accountId &&
            request.endpoint == apiBase &&
            request.owner !in deletingDownloadOwners &&
            request.owner !in removingAccounts &&
            (document == null || browserDocument == document)

    /**
     * True only for a MangaHub-type recovery that is still current.
     */
    internal val mangaHubDownloadRecoveryOpen: Boolean
        get() {
            val request = downloadRecovery ?: return false
            return request.mangaHub && recoveryIsCurrent(request)
        }

    /**
     * Returns a page callback only for a current MangaHub-type recovery whose chapter matches both
     * the given address and the observed page. The callback captures the document counter, so
     * pages reported after the browser moved to another document are ignored.
     */
    internal fun mangaHubDownloadVerification(url: String): ((String) -> Unit)? {
        val request = downloadRecovery ?: return null
        if (!request.mangaHub || !recoveryIsCurrent(request)) return null
        val document = browserDocument
        if (
            !MangaHubBrowserLoader.sameChapter(request.chapterUrl, url) ||
            !MangaHubBrowserLoader.sameChapter(request.chapterUrl, observedBrowserPage.orEmpty())
        ) {
            return null
        }
        return { rawPages: String ->
            if (!busy && recoveryIsCurrent(request, document)) {
                runBusy { MangaHubDownloadVerification(this, request, document, rawPages)() }
            }
        }
    }

    /**
     * For other recoveries, the detected chapter page must match the requested chapter, must not
     * be locked and must list at least one image. The save captures the current document counter.
     */
    private fun acceptDownloadRecovery(chapterUrl: String, manifest: JSONObject) {
        val request = downloadRecovery?.takeIf { current ->
            !current.mangaHub && recoveryIsCurrent(current)
        } ?: return
        if (
            pageKey(request.chapterUrl) != pageKey(chapterUrl) ||
            manifest.optBoolean("locked") ||
            (manifest.optJSONArray("imageUrls")?.length() ?: 0) == 0
        ) return
        runBusy {
            saveDownloadRecovery(request, manifest, chapterUrl, browserDocument)
        }
    }
    /**
     * Scheme, host and path without a trailing slash, so query strings and fragments do not
     * separate two loads of the same chapter. An address that fails to parse only loses its
     * fragment and trailing slash.
     */
    private fun pageKey(url: String): String = runCatching {
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${uri.path.trimEnd('/')}"
    }.getOrDefault(url.substringBefore('#').trimEnd('/'))
    /**
     * The recovery is checked on IO before the manifest, rewritten to the chapter address, is
     * saved. It is checked again after the save before touching any state. On success the request
     * is dropped, and the notice depends on whether the download belongs to a batch.
     */
    internal suspend fun saveDownloadRecovery(
        request: DownloadRecoveryRequest,
        manifest: JSONObject,
        chapterUrl: String,
        document: Long
    ) {
        val owner = request.owner
        val record = request.record
        val repaired = withContext(Dispatchers.IO) {
            if (!recoveryIsCurrent(request, document)) return@withContext false
            val repairedManifest = JSONObject(manifest.toString()).apply {
                put("chapterUrl", chapterUrl)
                put("url", chapterUrl)
            }
            saveDownloadRecoverySaved(owner, record, request, document, repairedManifest)
        }
        // Skip the notice if the recovery request is no longer current.
        if (!recoveryIsCurrent(request, document)) return
        if (repaired) {
            downloadRecovery = null
            setNotice(
                if (record.batchId.isNotBlank()) {
                    "Chapter verified. Return to Downloads and tap Resume series."
                } else {
                    "Chapter verified. Return to Downloads and tap Retry download."
                }
            )
        } else {
            setNotice("This download changed while the chapter was open. Return to Downloads to check its status.")
        }
    }

    /**
     * Pending checkpoints are invalidated and the catalog fetch cancelled before the reader
     * closes. The final position is then saved synchronously.
     */
    fun closeReader() {
        offeredSourceReader = null
        readerProgressWriter.invalidate()
        readerCatalogJob?.cancel()
        readerOpen = false
        saveProgress(readerPage, readerOffset)
    }

    /**
     * Invalidates queued checkpoints so an older autosave cannot overwrite this position. The
     * entry is created when missing, the page is clamped to the open chapter, and the reader takes
     * back whatever page and offset were stored. A sync is scheduled.
     */
    fun saveProgress(page: Int, offset: Float) {
        readerProgressWriter.invalidate()
        if (readerPages.isEmpty()) return
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        val updated = store.updateEntry(accountId, title.id, LibraryEntry(manga = title), false, true) { entry ->
            val cachedManga = entry.manga.copy(
                chapters = entry.manga.chapters.ifEmpty { title.chapters }
            )
            ReadingHistoryPolicy.recordRead(
                entry.copy(manga = cachedManga),
                chapter,
                page.coerceIn(0, readerPages.lastIndex),
                offset,
                System.currentTimeMillis()
            )
        } ?: return
        if (activeTitle != updated.manga) activeTitle = updated.manga
        readerPage = updated.page
        readerOffset = updated.offset
        scheduleSync()
    }

    /** Saves [page] of the open chapter as the reading position; other chapters are ignored. */
    fun saveCurrentPage(chapter: MangaChapter?, page: Int?) {
        if (page == null || chapter == null || activeChapter?.id != chapter.id) return
        saveProgress(page, 0f)
    }

    /** Queues a progress checkpoint for the open chapter without scheduling a sync. */
    fun autosaveProgress(page: Int, offset: Float) {
        if (!readerOpen || readerPages.isEmpty()) return
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        // Example: offset NaN becomes 0, 1.4 becomes 1, and page 99 in a 20-page chapter becomes
        // 19.
        val safePage = page.coerceIn(0, readerPages.lastIndex)
        val safeOffset = offset.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val checkpoint = ReaderProgressWrite(
            owner = accountId,
            endpoint = apiBase,
            manga = title,
            chapter = chapter,
            page = safePage,
            offset = safeOffset,
            readAt = System.currentTimeMillis()
        )
        // The visible position moves only when the writer accepts the checkpoint.
        if (readerProgressWriter.submit(checkpoint)) {
            readerPage = safePage
            readerOffset = safeOffset
        }
    }

    /** Whether [request] still matches the open reader's account, endpoint, title and chapter. */
    internal fun readerProgressContextMatches(request: ReaderProgressWrite): Boolean =
        readerOpen &&
            accountId == request.owner &&
            apiBase == request.endpoint &&
            activeTitle?.id == request.manga.id &&
            activeTitle?.url == request.manga.url &&
            activeChapter?.id == request.chapter.id &&
            activeChapter?.url == request.chapter.url

    /**
     * The marker is "chapterId:page". Example: chapter id c1, page 4 gives "c1:4", and toggling it
     * again removes it.
     */
    fun togglePageBookmark(page: Int) {
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        val marker = "${chapter.id}:$page"
        val updated = store.updateEntry(accountId, title.id) { entry ->
            val marks = if (marker in entry.pageBookmarks) entry.pageBookmarks - marker
            else entry.pageBookmarks + marker
            entry.copy(pageBookmarks = marks, updatedAt = System.currentTimeMillis())
        } ?: return
        setNotice(if (marker in updated.pageBookmarks) "Page bookmarked." else "Page bookmark removed.")
        scheduleSync()
    }

    /**
     * Accepts "chapterId:page" and "saved:chapterId:page:offset". Example: "saved:c1:4:0.5" gives
     * chapter c1, page 4, offset 0.5. The chapter comes from the catalog, the open chapter, the
     * resume address or a stored download. The resume position is written before openChapter reads
     * it back.
     */
    fun openBookmark(marker: String) {
        val title = activeTitle ?: return
        val entry = store.entry(accountId, title.id) ?: return
        val parts = marker.removePrefix("saved:").split(":")
        val chapterId = parts.getOrNull(0) ?: return
        val page = parts.getOrNull(1)?.toIntOrNull() ?: return
        val offset = if (marker.startsWith("saved:")) {
            parts.getOrNull(2)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        } else 0f
        val chapter = title.chapters.firstOrNull { it.id == chapterId }
            ?: activeChapter?.takeIf { it.id == chapterId }
            ?: entry.resumeChapterUrl.takeIf { entry.resumeChapterId == chapterId && it.isNotBlank() }
                ?.let { url -> MangaChapter(chapterId, entry.resumeChapterTitle, url) }
            ?: store.downloads(accountId).firstOrNull {
                it.mangaId == title.id && it.chapter.id == chapterId
            }?.chapter
        val refreshedChapter = chapter?.let { MHubCatalogAliasPolicy.resolved(it, title) }
            ?: run {
                setNotice("Open this title in Browse to refresh its chapter list, then try this bookmark again.")
                return
            }
        store.updateEntry(accountId, title.id) {
            it.copy(
                resumeChapterId = refreshedChapter.id,
                resumeChapterUrl = refreshedChapter.url,
                resumeChapterTitle = refreshedChapter.title,
                page = page.coerceAtLeast(0),
                offset = offset,
                updatedAt = System.currentTimeMillis()
            )
        }
        openChapter(title, refreshedChapter)
        scheduleSync()
    }

    /**
     * A missing entry writes nothing and schedules no sync.
     */
    fun setStatus(id: String, status: String) {
        store.updateEntry(accountId, id) {
            it.copy(status = status, updatedAt = System.currentTimeMillis())
        } ?: return
        scheduleSync()
    }

// This file is an excerpt of the MangaAppController class. It holds the part that edits the library,
// starts backup import and export, and handles account recovery and personal server actions.
// Members declared in other parts of the class that this part relies on:
//   fun setBackupFromPreviousDevice(value: Boolean)
//   var downloadSettings: DownloadSettings (private set)
//   var pendingBackup: LibraryBackup?
//   fun setBackupRestorePreview(preview: BackupRestorePreview?)
//   private fun setRecoveryCode(code: String?)
//   fun setPersonalTitles(list: List<MangaTitle>)
//   fun setSelectedPersonalServer(id: String?)
//   var pendingUndoId: String? (private set)
//   val account: Account?
//   fun setNotice(message: String)
//   val apiBase: String
//   val activeTitle: MangaTitle?
//   val activeChapter: MangaChapter?
//   val readerPages: List<String>
//   val accountId: String
//   fun refresh()
//   private fun runBusy(block: suspend () -> Any?)
//   private fun runDownloadPreparation(owner: String, block: suspend () -> Any?)
//   fun scheduleSync(requestBackgroundJob: Boolean = true)
//   fun browsePersonalServer(id: String, page: Int = 0)

    fun removeEntry(id: String) {
        // Drop pending progress writes for the open title before it is deleted.
        if (activeTitle?.id == id) readerProgressWriter.invalidate()
        // The undo is tied to this id and owner, so another account cannot undo it.
        val removed = store.entry(accountId, id) ?: return
        store.delete(accountId, id)
        pendingUndoId = id
        pendingUndoOwner = accountId
        setNotice("${removed.manga.title} removed from your library.")
        scheduleSync()
    }

    /**
     * Refused only when the pending undo for this id belongs to another owner. Otherwise the store
     * decides whether a restore is possible.
     */
    fun restoreRemoved(id: String) {
        if (pendingUndoId == id && pendingUndoOwner != accountId) return
        if (store.restoreEntry(accountId, id)) {
            pendingUndoId = null
            pendingUndoOwner = null
            setNotice("Title and saved reading progress restored.")
            scheduleSync()
        }
    }

    fun undoRemoval(id: String) {
        if (pendingUndoId == id && pendingUndoOwner == accountId) restoreRemoved(id)
    }

    /**
     * An unknown chapter id leaves the entry as it was. Any existing entry still schedules a sync.
     * Every failure, Throwable included, becomes the notice.
     */
    fun markChapter(mangaId: String, chapterId: String, status: String) {
        try {
            if (store.updateEntry(accountId, mangaId) { entry ->
                val chapter = entry.manga.chapters.firstOrNull { it.id == chapterId }
                    ?: return@updateEntry entry
                ChapterReadPolicy.mark(entry, chapter, status, System.currentTimeMillis())
            } != null) scheduleSync()
        } catch (caught: Throwable) {
            setNotice(caught.message ?: "Could not save chapter status.")
        }
    }

    /**
     * Runs under runBusy with the owner captured now.
     */
    fun markAllChapters(mangaId: String, status: String) {
        val owner = accountId
        // Only titles saved in this account's library can be bulk-marked.
        if (store.entry(owner, mangaId) == null) return
        runBusy { MarkAllChapters(owner, this, status, mangaId)() }
    }

    /**
     * Requires loaded pages and an unlocked chapter. An entry whose stored address differs from
     * the open title, or an already read chapter, is left alone. A sync follows only when the
     * entry changed.
     */
    fun markCurrentChapterRead() {
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        if (readerPages.isEmpty() || chapter.locked) return
        var changed = false
        // Only mark when the stored entry is still the open title and the chapter is unread.
        store.updateEntry(accountId, title.id) { entry ->
            if (entry.manga.url != title.url || ChapterReadPolicy.isRead(entry, chapter)) {
                return@updateEntry entry
            }
            ReadingHistoryPolicy.completeRead(
                entry,
                chapter,
                System.currentTimeMillis()
            ).also { changed = it != entry }
        }
        if (changed) {
            scheduleSync()
        }
    }

    /**
     * The day count is stored per owner through DownloadMaintenance. The device preferences always
     * get 0 for it, and the in-memory copy keeps the normalized value. A cleanup pass then runs on
     * IO.
     */
    fun saveDownloadSettings(value: DownloadSettings) {
        val owner = accountId
        val normalized = DownloadPreferencePolicy.normalized(value)
        downloadSettings = downloadPreferences.save(
            normalized.copy(cleanupReadAfterDays = 0)
        ).copy(cleanupReadAfterDays = normalized.cleanupReadAfterDays)
        DownloadMaintenance.saveChoice(
            context,
            owner,
            normalized.cleanupReadAfterDays
        )
        scope.launch(Dispatchers.IO) { DownloadMaintenance.cleanup(context, owner, true) }
        setNotice("Download preferences saved. Paused downloads can be resumed in Downloads.")
    }

    /**
     * Collects read chapter ids and lets DownloadPreferencePolicy pick the configured count of
     * unread chapters, starting from the resume chapter when there is one. The library is checked
     * again once the preparation runs.
     */
    fun downloadNextUnread(manga: MangaTitle) {
        val entry = store.entry(accountId, manga.id) ?: LibraryEntry(manga)
        val read = manga.chapters
            .filter { ChapterReadPolicy.isRead(entry, it) }
            .map { it.id }
            .toSet()
        val unread = DownloadPreferencePolicy.nextUnread(
            manga.chapters,
            read,
            downloadSettings.nextUnreadCount,
            entry.resumeChapterId.ifBlank { null }
        )
        if (unread.isEmpty()) {
            setNotice("No unread chapters in the saved list. Refresh this title first.")
            return
        }
        val owner = accountId
        runDownloadPreparation(owner) {
            if (accountId != owner || store.entry(owner, manga.id)?.manga?.url != manga.url) {
                throw IllegalStateException("Library changed. Choose Download again.")
            }
            DownloadNextUnread(manga, this@MangaAppController, owner, unread)()
        }
    }

    fun showNotice(message: String) = setNotice(message)

    /**
     * The default is read when the call is made. A caller that captured the owner earlier, for
     * example before a file picker, is refused if the account changed meanwhile.
     */
    fun exportLibrary(uri: Uri, expectedOwner: String = accountId) {
        val owner = accountId
        if (owner != expectedOwner) {
            setNotice("Library changed. Choose Export again.")
            return
        }
        runBusy {
            withContext(Dispatchers.IO) { exportLibraryWriter(this@MangaAppController, owner, uri) }
            setNotice("Library backup saved. Chapter files and passwords are not included.")
        }
    }

    fun previewBackup(uri: Uri, expectedOwner: String = accountId) {
        val owner = accountId
        if (owner != expectedOwner) return
        runBusy { loadBackupPreview(owner, uri) }
    }

    fun cancelBackupImport() {
        pendingBackup = null
        pendingBackupOwner = null
        setBackupFromPreviousDevice(false)
        setBackupRestorePreview(null)
    }

    /**
     * A backup loaded for another account is discarded instead of imported.
     */
    fun confirmBackupImport() {
        val backup = pendingBackup ?: return
        val owner = pendingBackupOwner ?: return
        if (owner != accountId) {
            cancelBackupImport()
            return
        }
        runBusy { confirmBackupImportAction(owner, backup) }
    }

    fun importLocalArchive(uri: Uri, expectedOwner: String = accountId) {
        val owner = accountId
        if (owner != expectedOwner) return
        runBusy { importLocalArchive(owner, this@MangaAppController, uri) }
    }

    /**
     * Owner, token and API base are captured before the request. The code is shown only if the
     * same owner is still signed in afterwards.
     */
    fun createRecoveryCode() {
        val owner = accountId
        val authorization = token
        val base = apiBase
        if (account == null) {
            setNotice("Sign in to create a recovery code.")
            return
        }
        runBusy {
            val response = api.call(
                base,
                "/auth/recovery-code",
                "POST",
                JSONObject(),
                authorization
            )
            if (owner == accountId) setRecoveryCode(response.getString("recoveryCode"))
        }
    }

    fun clearRecoveryCode() = setRecoveryCode(null)

    /**
     * Runs without a token. onRecovered runs only after the request succeeds.
     */
    fun recoverAccount(email: String, code: String, newPassword: String, onRecovered: () -> Unit = {}) {
        runBusy {
            api.call(
                apiBase,
                "/auth/recover",
                "POST",
                JSONObject()
                    .put("email", email.trim())
                    .put("recoveryCode", code.trim())
                    .put("newPassword", newPassword)
            )
            setNotice("Password reset. Sign in with your new password, then create a new recovery code.")
            onRecovered()
        }
    }

    fun connectPersonalServer(config: PersonalServerConfig, onSaved: () -> Unit = {}) {
        // Capture the owner before the busy task starts.
        val owner = accountId
        runBusy { connectPersonalServerAction(config, owner, onSaved) }
    }

    fun removePersonalServer(id: String) {
        personalStore.remove(accountId, id)
        setPersonalTitles(emptyList())
        setSelectedPersonalServer(null)
        refresh()
        setNotice("Server connection removed. Downloaded chapters stay on this device.")
    }

    /**
     * An unknown server id is ignored.
     */
    fun browsePersonalServer(id: String, page: Int = 0) {
        val owner = accountId
        val server = personalStore.list(owner).firstOrNull { it.id == id } ?: return
        runBusy { browsePersonalServerBlock(this@MangaAppController, owner, page, id, server) }
    }

    fun addPersonalTitle(manga: MangaTitle) {
        val owner = accountId
        runBusy { addPersonalTitleBlock(this@MangaAppController, owner, manga) }
    }

    /**
     * The dialog opens only when the entry exists. The owner is recorded so a target loaded later
     * for another account is ignored.
     */
    fun beginSourceMigration(id: String) { migrationOriginal = store.entry(accountId, id); migrationTarget = null; migrationOwner = accountId; setMigrationVisible(migrationOriginal != null) }
    fun cancelSourceMigration() { migrationOriginal = null; migrationTarget = null; migrationOwner = null; setMigrationVisible(false) }
    fun openMigrationBrowser(url: String) { setMigrationVisible(false); requestBrowser(url) }

    fun useDetectedMigrationTarget() {
        val previewTitle = detected?.title ?: return
        if (previewTitle.chapters.isEmpty()) { setNotice("Detect the title's chapter list first."); return }
        migrationTarget = previewTitle
        setMigrationVisible(true)
    }

    /**
     * The title is loaded only for supported HTTPS addresses, and a chapter list is required. The
     * target is set only if the account and the migration's owner are unchanged. Its id is
     * stableId of the sanitized address.
     */
    fun loadMigrationTarget(url: String) {
        val owner = accountId; val safe = SourceParser.safeUrl(url, url)
        if (safe == null || !SourceCatalog.nativeAllowed(url)) { setNotice("Use a supported source's HTTPS manga title address."); return }
        runBusy {
            val result = engine.loadTitle(safe); val chapters = (result.optJSONArray("chapters") ?: JSONArray()).objects().map { MangaChapter.fromJson(it) }
            if (chapters.isEmpty()) throw IllegalArgumentException("No chapter list found. Open the website and detect the title first.")
            if (owner == accountId && migrationOwner == owner) migrationTarget = MangaTitle(stableId(safe), result.optString("title", "Manga"), safe, URI(safe).host.orEmpty(), result.optString("coverUrl"), chapters)
        }
    }

    /**
     * Missing pieces end the call silently. The same source, or a target already in the library,
     * is refused. Otherwise the entry is migrated, the dialog closes and a sync is scheduled. Any
     * exception becomes the notice.
     */
    fun confirmSourceMigration(chapterId: String, keepPageOffset: Boolean, keepOriginal: Boolean = false) {
        runCatching {
            val originalId = migrationOriginal?.manga?.id ?: return; val target = migrationTarget?.takeIf { migrationOwner == accountId } ?: return
            val current = store.entry(accountId, originalId) ?: return
            val chapter = target.chapters.firstOrNull { it.id == chapterId } ?: return
            if (target.id == current.manga.id) { setNotice("Choose a different source for this title."); return }
            if (store.activeSourceTitle(accountId, target) != null) { setNotice("This source is already in your library. Use its existing entry or remove it before changing sources."); return }
            val migrated = SourceMigrationPolicy.migrate(current, target, chapter, System.currentTimeMillis(), keepPageOffset)
            store.migrateSource(accountId, current.manga.id, migrated, keepOriginal); cancelSourceMigration(); scheduleSync()
            setNotice(if (keepOriginal) "Alternate source saved. Both sources retain their own progress and bookmarks." else "Saved source changed. The original is in Recently removed, and its downloads are kept.")
        }.onFailure { setNotice(it.message ?: "Could not change this source. Original data is kept.") }
    }

    fun changePrefs(value: ReaderPrefs) {
        setPrefs(value)
        // Stored per account and title as JSON with gap, autoSpeed, zoom and direction.
        activeTitle?.id?.let { titleId -> settings.edit().putString("reader.$accountId.$titleId", JSONObject().put("gap", value.gap).put("autoSpeed", value.autoSpeed).put("zoom", value.zoom).put("direction", value.direction).toString()).apply() }
    }

    /**
     * Missing or corrupt JSON gives the default ReaderPrefs. Missing fields read as gap 0, speed
     * and zoom 1.0, and direction "Vertical".
     */
    private fun loadPrefs(titleId: String) {
        setPrefs(runCatching {
            val item = JSONObject(settings.getString("reader.$accountId.$titleId", "{}")!!)
            ReaderPrefs(item.optInt("gap"), item.optDouble("autoSpeed", 1.0).toFloat(), item.optDouble("zoom", 1.0).toFloat(), item.optString("direction", "Vertical"))
        }.getOrDefault(ReaderPrefs()))
    }

    fun downloadCurrent() { val manga = activeTitle ?: return; val chapter = activeChapter ?: return; queueDownload(manga, chapter, currentManifest) }
    /**
     * The open manifest is passed only for the chapter that is open.
     */
    fun downloadChapter(manga: MangaTitle, chapter: MangaChapter) { queueDownload(manga, chapter, currentManifest?.takeIf { activeChapter?.id == chapter.id }) }

    /**
     * Refuses samples, locked chapters, non-native sources, local archives, chapters that are
     * already available and chapters inside a batch. Otherwise, in a preparation job, it checks
     * the network rule, picks a manifest, records a queued download, makes sure a library entry
     * exists and starts the service.
     */
    private fun queueDownload(requestedManga: MangaTitle, requestedChapter: MangaChapter, openManifest: JSONObject?) {
        val manga = store.activeSourceTitle(accountId, requestedManga)?.manga ?: requestedManga
        val chapter = MHubCatalogAliasPolicy.resolved(requestedChapter, manga)
        val alreadyAvailable = "This chapter is already available offline."
        if (manga.id == "sample-pepper-carrot" || manga.source == "Bundled sample") {
            setNotice(if (readyDownload(accountId, manga, chapter) == null) "The bundled sample is no longer available to download." else alreadyAvailable); return
        }
        if (chapter.locked) { setNotice("Locked chapters cannot be downloaded."); return }
        if (!SourceCatalog.nativeAllowed(manga.url)) { setNotice(SourceCatalog.forUrl(manga.url)?.reason ?: "Native downloads are not enabled for this source."); return }
        if (manga.url.startsWith("evtalio-local:")) { setNotice("Import the original CBZ/ZIP to restore its local pages."); return }
        val owner = accountId; val id = stableId("${manga.id}:${chapter.id}")
        val existing = store.download(owner, id)
        // readyDownload also finds alias matches; the next checks look at the record with the
        // exact id.
        if (readyDownload(owner, manga, chapter) != null) { setNotice(alreadyAvailable); return }
        if (existing != null && existing.state != "complete" && existing.batchId.isNotBlank()) { setNotice("This chapter is in a series download. Use Resume series download in Downloads."); return }
        if (existing != null && existing.state == "complete" && existing.localPages.isNotEmpty() && existing.localPages.all { File(it).isFile }) { setNotice(alreadyAvailable); return }
        runDownloadPreparation(owner) {
            if (!DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) throw IllegalArgumentException("Downloads are set to Wi-Fi only. Connect to validated Wi-Fi or change Download preferences.")
            // Prefer the open chapter's manifest, then a stored one with pages, before fetching it again.
            val manifest = openManifest?.takeIf { it.optString("chapterUrl").ifBlank { it.optString("url") } == chapter.url }
                ?: store.manifest(owner, id)?.takeIf { it.optJSONArray("imageUrls")?.length()?.let { count -> count > 0 } == true }
                ?: if (chapter.url.startsWith("evtalio-personal:")) personalClient.loadChapter(owner, chapter) else engine.loadChapter(chapter.url)
            // The account changed while fetching, so nothing is written.
            if (owner != accountId) return@runDownloadPreparation
            // The page total is the manifest's image count, or 0 if it has none.
            store.putDownload(owner, DownloadRecord(id, manga.id, manga.title, chapter, "queued", 0, manifest.optJSONArray("imageUrls")?.length() ?: 0), manifest)
            if (store.entry(owner, manga.id) == null) store.put(owner, LibraryEntry(manga))
            DownloadService.start(context, owner, id); setNotice("Download started. Progress is in Downloads.")
        }
    }

    /**
     * Loads the full catalog in a preparation job, falling back to the saved list when the load
     * fails or returns no chapters. It stores the catalog, builds a batch on IO and starts the
     * service.
     */
    fun downloadAllChapters(requested: MangaTitle) {
        val manga = store.activeSourceTitle(accountId, requested)?.manga ?: requested
        if (manga.source == "Bundled sample") {
            notice = "The bundled sample is no longer available to download."
            return
        }
        if (!SourceCatalog.nativeAllowed(manga.url)) {
            notice = SourceCatalog.forUrl(manga.url)?.reason
                ?: "Downloads are not enabled for this source."
            return
        }
        if (manga.url.startsWith("evtalio-local:")) {
            notice = "This imported archive is already on this device."
            return
        }
        val expectedOwner = accountId
        runDownloadPreparation(expectedOwner) {
            if (!DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) {
                throw IllegalArgumentException("Downloads are set to Wi-Fi only. Connect to validated Wi-Fi or change Download preferences.")
            }
            val fullTitle = try {
                if (manga.url.startsWith("evtalio-personal:")) {
                    personalClient.loadTitle(expectedOwner, manga.url)
                } else {
                    val detail = engine.loadTitle(manga.url)
                    val chapters = (detail.optJSONArray("chapters") ?: JSONArray()).objects()
                        .map(MangaChapter::fromJson).distinctBy(MangaChapter::id)
                    if (chapters.isEmpty()) null else manga.copy(
                        coverUrl = detail.optString("coverUrl").ifBlank { manga.coverUrl },
                        chapters = chapters
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Keep the saved chapter list as a fallback when the source cannot refresh.
                if (manga.chapters.isEmpty()) throw error
                null
            }
            if (expectedOwner != accountId) return@runDownloadPreparation
            val usedFallback = fullTitle == null
            val title = fullTitle ?: manga
            // Unlocked chapters in number order, unnumbered ones last, ties by title, deduplicated
            // by id. Example: 2, an unnumbered "Extra" and 1 give 1, 2, Extra.
            val chapters = title.chapters.filter { !it.locked }
                .sortedWith(compareBy<MangaChapter>({ it.number ?: Double.MAX_VALUE }, MangaChapter::title))
                .distinctBy(MangaChapter::id)
            if (chapters.isEmpty()) {
                notice = "Open this title in Browse and detect its chapter list first."
                return@runDownloadPreparation
            }
            val enriched = store.entry(expectedOwner, title.id)?.let { entry ->
                LibraryReleasePolicy.withCatalog(entry, title.chapters, System.currentTimeMillis())
                    .let { it.copy(manga = title.copy(chapters = it.manga.chapters)) }
            } ?: LibraryEntry(title)
            store.put(expectedOwner, enriched)
            if (activeTitle?.id == title.id) activeTitle = enriched.manga
            val batch = withContext(Dispatchers.IO) { DownloadAllChaptersBatch(this@MangaAppController, expectedOwner, title, chapters)() }
            if (expectedOwner != accountId) return@runDownloadPreparation
            // A null batch means every chapter is already saved or queued.
            if (batch == null) {
                notice = "All available chapters are already saved or queued."
                return@runDownloadPreparation
            }
            DownloadService.startBatch(context, expectedOwner, batch.id)
            scheduleSync()
            notice = "${batch.total} chapters queued in groups of 10, with up to 2 active downloads." +
                if (usedFallback) " Using the saved chapter list because the source could not refresh." else ""
        }
    }

    fun pauseDownloadBatch(id: String) {
        val owner = accountId
        runBusy { withContext(Dispatchers.IO) { PauseDownloadBatch(this@MangaAppController, owner, id)() }; notice = "Batch paused. Completed chapters remain available offline." }
    }

    /**
     * Refused while this owner's downloads are being deleted.
     */
    fun resumeDownloadBatch(id: String) {
        if (accountId in deletingDownloadOwners) { notice = "Wait for download removal to finish."; return }
        DownloadService.resumeBatch(context, accountId, id)
        notice = "Download batch resumed."
    }

    /**
     * Stops the worker and marks the record paused. A missing record is left alone.
     */
    fun cancelDownload(id: String) {
        DownloadService.cancel(accountId, id)
        store.download(accountId, id)?.let {
            store.putDownload(accountId, it.copy(
                state = "paused",
                error = "Paused. Retry to resume."
            ))
        }
    }

    /**
     * The title comes from the library, then from recently removed, then is rebuilt from the
     * record, using the address part before "/chapter/" and its host. A finished download with all
     * files opens locally, resuming only if the stored resume chapter matches. Anything else is
     * queued again.
     */
    fun openDownload(record: DownloadRecord) {
        readerProgressWriter.invalidate()
        val manga = store.entry(accountId, record.mangaId)?.manga
            ?: store.recentlyRemoved(accountId).firstOrNull { it.entry.manga.id == record.mangaId }?.entry?.manga
            ?: MangaTitle(
                id = record.mangaId,
                title = MangaTitleText.cleanJoinedAlternate(record.mangaTitle),
                url = record.chapter.url.substringBefore("/chapter/"),
                source = URI(record.chapter.url).host.orEmpty(),
                chapters = listOf(record.chapter)
            )
        val readerChapter = MHubCatalogAliasPolicy.resolved(record.chapter, manga)
        if (record.state == "complete" && record.localPages.isNotEmpty() && record.localPages.all { File(it).isFile }) {
            backwardLandingChapterId = null
            activeTitle = manga
            activeChapter = readerChapter
            val savedEntry = store.entry(accountId, manga.id)
            val savedChapter = savedEntry?.manga?.chapters?.firstOrNull { it.id == savedEntry.resumeChapterId }
                ?: savedEntry?.resumeChapterUrl?.takeIf(String::isNotBlank)?.let { url ->
                    MangaChapter(savedEntry.resumeChapterId, savedEntry.resumeChapterTitle, url)
                }
            val resumesThisChapter = savedEntry?.resumeChapterId == readerChapter.id ||
                savedEntry?.resumeChapterId == record.chapter.id ||
                savedChapter?.let { MHubCatalogAliasPolicy.matches(it, readerChapter, manga) } == true
            val resume = savedEntry?.takeIf { resumesThisChapter }
            // Clamped to the downloaded page count.
            readerPage = resume?.page?.coerceIn(0, record.localPages.lastIndex) ?: 0
            readerOffset = resume?.offset ?: 0f
            currentManifest = null
            readerPages = record.localPages
            readerOpen = true
            loadPrefs(manga.id)
            saveProgress(readerPage, readerOffset)
            hydrateReaderCatalog(manga)
        } else {
            if (record.mangaId == "sample-pepper-carrot") {
                notice = "The bundled sample is no longer included."
                return
            }
            downloadChapter(manga, readerChapter)
        }
    }

// Download removal, repair, storage estimate and shutdown. Members used here that are
// declared elsewhere in the class:
//   var downloadHealth: DownloadHealthReport?
//   var checkingDownloadHealth: Boolean
//   val busy: Boolean
//   var notice: String
//   val accountId: String
//   private fun runBusy(block: suspend () -> Unit)
//   private fun runDownloadPreparation(owner: String, block: suspend () -> Unit)
//   fun onAppBackgrounded()

    internal suspend fun removeDownloadFiles(owner: String, record: DownloadRecord) {
        // Chapter files are removed by the download engine.
        files.removeChapter(owner, record.mangaId, record.chapter.id)
        // Only the sample title keeps extra files under sample/<owner>.
        if (record.mangaId != "sample-pepper-carrot") return
        // The sample manga also keeps files under sample/<owner>.
        withContext(Dispatchers.IO) {
            val folder = java.io.File(context.noBackupFilesDir, "sample/$owner")
            if (!folder.deleteRecursively()) {
                throw java.io.IOException("The sample files could not be removed. Please try again.")
            }
        }
    }

    fun deleteDownload(id: String) {
        val owner = accountId
        val record = store.download(owner, id) ?: return
        runBusy { deleteDownloadAction(owner, id, record) }
    }

    fun deleteAllDownloads() = deleteDownloadGroup(null)

    fun deleteMangaDownloads(mangaId: String) = deleteDownloadGroup(mangaId)

    /**
     * Ignored while a check runs. The previous report is cleared, and the owner is captured for
     * the background check.
     */
    fun checkDownloadedChapters(mangaId: String? = null) {
        if (checkingDownloadHealth) return
        val owner = accountId
        checkingDownloadHealth = true
        downloadHealth = null
        scope.launch { runDownloadHealthCheck(owner, mangaId) }
    }

    fun dismissDownloadHealth() {
        downloadHealth = null
    }

    /**
     * A report for another owner is discarded. Only repairable damaged ids are queued. Each record
     * is read again and repaired while its worker is stopped, and the count covers only chapters
     * queued while the owner stayed the same.
     */
    fun repairDownloadedChapters() {
        val report = downloadHealth ?: return
        val owner = accountId
        if (report.owner != owner) {
            downloadHealth = null
            return
        }
        val ids = report.damaged.filter { it.repairable }.map { it.downloadId }.toSet()
        downloadHealth = null
        runDownloadPreparation(owner) {
            // Repair refetches pages, so it follows the download network policy.
            require(DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) { "Connect to Wi-Fi or change Download preferences to repair pages." }
            var queued = 0
            for (id in ids) {
                if (owner != accountId) return@runDownloadPreparation
                // Read the record again after every suspension; it may have been deleted meanwhile.
                val record = withContext(Dispatchers.IO) { store.download(owner, id) } ?: continue
                // Stop a live worker for this chapter while its pages are repaired.
                DownloadService.withDownloadStopped(owner, id) { repairDownloadedChapter(owner, record) }
                if (owner == accountId) {
                    DownloadService.repair(context, owner, id)
                    queued += 1
                }
            }
            if (owner == accountId) notice = "$queued chapters queued for repair. Verified pages are reused; only missing or damaged pages are fetched."
        }
    }

    suspend fun downloadStorageEstimate(mangaId: String?, count: Int): Long? {
        // Download validation and byte accounting are several synchronous filesystem operations per
        // record. Keep them out of Main, then reject a late result if the profile changed meanwhile.
        val owner = accountId
        val bytes = withContext(Dispatchers.IO) {
            val samples = store.downloads(owner)
                .filter { it.mangaId == mangaId && it.state == "complete" }
                .mapNotNull { r -> r.localPages.map(::File).takeIf { it.isNotEmpty() && it.all(java.io.File::isFile) }?.sumOf { it.length() } }
            LibraryMaintenancePolicy.estimateBytes(samples, count)
        }
        return bytes.takeIf { owner == accountId }
    }

    private fun deleteDownloadGroup(mangaId: String?) {
        if (busy) return
        val owner = accountId
        if (owner in deletingDownloadOwners) { notice = "Wait for download removal to finish."; return }
        // Claim the owner before the coroutine is dispatched so a second removal is refused.
        deletingDownloadOwners[owner] = true
        // Snapshot this account's preparation jobs.
        val preparations = downloadPreparations[owner]?.toList().orEmpty()
        // Cancel them now; the removal block receives the same list.
        preparations.forEach(Job::cancel)
        // Runs the removal with the same snapshot of cancelled preparations.
        runBusy { DeleteDownloadGroup(preparations, owner, this, mangaId)() }
    }

    /**
     * Closes the progress writer, stops the network callback, hands work to the background
     * schedulers, stops listening to alert settings, cancels the pending sync and the scope, then
     * closes both stores.
     */
    fun release() {
        readerProgressWriter.close()
        // Stop network-triggered sync before the scope and stores are closed; failures are ignored.
        runCatching { context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(syncNetworkCallback) }
        // Runs before the scope is cancelled, so sync and push registration are still requested
        // for a signed-in account.
        onAppBackgrounded()
        releasePreferences.unregister(releaseListener)
        syncLater?.cancel()
        // Background work of this controller runs in scope.
        scope.cancel()
        supportStore.close()
        store.close()
    }
    // The setX(value) forms the parts call; @JvmName keeps them apart from the property setters on the JVM.
    @JvmName("assignAccount") private fun setAccount(value: Account?) { account = value }
    @JvmName("assignBusy") private fun setBusy(value: Boolean) { busy = value }
    @JvmName("assignAccountRemovalConfirmation") private fun setAccountRemovalConfirmation(value: String?) { accountRemovalConfirmation = value }
    @JvmName("assignNotice") internal fun setNotice(value: String?) { notice = value }
    @JvmName("assignApiEndpoint") private fun setApiEndpoint(value: String) { apiEndpoint = value }
    @JvmName("assignNotificationSetupWanted") private fun setNotificationSetupWanted(value: Boolean) { notificationSetupWanted = value }
    @JvmName("assignDetected") private fun setDetected(value: DetectedPage?) { detected = value }
    @JvmName("assignActiveTitle") private fun setActiveTitle(value: MangaTitle?) { activeTitle = value }
    @JvmName("assignActiveChapter") private fun setActiveChapter(value: MangaChapter?) { activeChapter = value }
    @JvmName("assignReaderPages") private fun setReaderPages(value: List<String>) { readerPages = value }
    @JvmName("assignReaderPage") private fun setReaderPage(value: Int) { readerPage = value }
    @JvmName("assignReaderOffset") private fun setReaderOffset(value: Float) { readerOffset = value }
    @JvmName("assignPrefs") private fun setPrefs(value: ReaderPrefs) { prefs = value }
    @JvmName("assignBrowserNavigationUrl") private fun setBrowserNavigationUrl(value: String?) { browserNavigationUrl = value }
    @JvmName("assignObservedBrowserPage") private fun setObservedBrowserPage(value: String?) { observedBrowserPage = value }
    @JvmName("assignReaderOpen") internal fun setReaderOpen(value: Boolean) { readerOpen = value }
    @JvmName("assignDownloadRecovery") internal fun setDownloadRecovery(value: DownloadRecoveryRequest?) { downloadRecovery = value }
    @JvmName("assignBackwardLandingChapterId") private fun setBackwardLandingChapterId(value: String?) { backwardLandingChapterId = value }
    @JvmName("assignCheckingLibraryUpdates") private fun setCheckingLibraryUpdates(value: Boolean) { checkingLibraryUpdates = value }
    @JvmName("assignReleaseAlertSettings") private fun setReleaseAlertSettings(value: ReleaseAlertSettings) { releaseAlertSettings = value }
    @JvmName("assignReleaseAlertDesiredSettings") private fun setReleaseAlertDesiredSettings(value: ReleaseAlertSettings) { releaseAlertDesiredSettings = value }
    @JvmName("assignReleaseAlertStatus") private fun setReleaseAlertStatus(value: String) { releaseAlertStatus = value }
    @JvmName("assignSupportReports") internal fun setSupportReports(value: List<SupportReport>) { supportReports = value }
    @JvmName("assignSupportCompose") private fun setSupportCompose(value: SupportReportContext?) { supportCompose = value }
    @JvmName("assignSupportHistoryVisible") private fun setSupportHistoryVisible(value: Boolean) { supportHistoryVisible = value }
    @JvmName("assignSupportError") private fun setSupportError(value: String?) { supportError = value }
    @JvmName("assignLastLoadFailure") private fun setLastLoadFailure(value: SupportReportContext?) { lastLoadFailure = value }
    @JvmName("assignNotificationLibraryEntry") private fun setNotificationLibraryEntry(value: LibraryEntry?) { notificationLibraryEntry = value }
    @JvmName("assignReaderResumeChoice") private fun setReaderResumeChoice(value: ReaderResumeChoice?) { readerResumeChoice = value }
    @JvmName("assignSetupChecklistRequested") private fun setSetupChecklistRequested(value: Boolean) { setupChecklistRequested = value }
    @JvmName("assignBackupFromPreviousDevice") internal fun setBackupFromPreviousDevice(value: Boolean) { backupFromPreviousDevice = value }
    @JvmName("assignPendingBackup") internal fun setPendingBackup(value: LibraryBackup?) { pendingBackup = value }
    @JvmName("assignBackupRestorePreview") internal fun setBackupRestorePreview(value: BackupRestorePreview?) { backupRestorePreview = value }
    @JvmName("assignDownloadHealth") internal fun setDownloadHealth(value: DownloadHealthReport?) { downloadHealth = value }
    @JvmName("assignCheckingDownloadHealth") internal fun setCheckingDownloadHealth(value: Boolean) { checkingDownloadHealth = value }
    @JvmName("assignRecoveryCode") private fun setRecoveryCode(value: String?) { recoveryCode = value }
    @JvmName("assignPersonalServers") private fun setPersonalServers(value: List<PersonalServerConfig?>?) { personalServers = value }
    @JvmName("assignPersonalTitles") internal fun setPersonalTitles(value: List<MangaTitle?>?) { personalTitles = value }
    @JvmName("assignSelectedPersonalServer") internal fun setSelectedPersonalServer(value: String?) { selectedPersonalServer = value }
    @JvmName("assignPendingUndoId") private fun setPendingUndoId(value: String?) { pendingUndoId = value }
    @JvmName("assignMigrationOriginal") private fun setMigrationOriginal(value: LibraryEntry?) { migrationOriginal = value }
    @JvmName("assignMigrationTarget") private fun setMigrationTarget(value: MangaTitle?) { migrationTarget = value }
    @JvmName("assignMigrationVisible") private fun setMigrationVisible(value: Boolean) { migrationVisible = value }

    /**
     * Restores the stored session first, so the recovery, refresh and cleanup below all use the
     * signed-in owner. It then reconciles the schedulers, collects the four change streams and
     * removed accounts, syncs when online, registers the network callback and starts the periodic
     * foreground sync loop.
     */
    init {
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
            SupportReportStore.changes.collect(SupportReportsCollector(this@MangaAppController))
        }
        scope.launch {
            AccountSyncState.changes.collect(AccountSyncStatusCollector(this@MangaAppController))
        }
        scope.launch {
            PushRegistrationStore.changes.collect(PushStatusCollector(this@MangaAppController))
        }
        scope.launch {
            LocalStore.changes.collect(RefreshCollector(this@MangaAppController))
        }
        scope.launch {
            removedAccount.collect(RemovedAccountCollector(this@MangaAppController))
        }
        // Only a signed-in account on a validated network syncs at startup.
        if (account != null && hasInternet) {
            sync()
        }
        scope.launch(Dispatchers.IO) {
            DownloadMaintenance.cleanup(context, accountId)
        }
        // A failing callback registration is ignored. Foreground syncs then rely on the periodic
        // loop and onAppForegrounded.
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(syncNetworkCallback)
        }
        // Requests a foreground sync once a minute while the scope is active.
        scope.launch {
            // Ends when release() cancels the scope. The delay is
            // ForegroundSyncPolicy.INTERVAL_MILLIS.
            while (isActive) {
                delay(ForegroundSyncPolicy.INTERVAL_MILLIS)
                requestForegroundSync()
            }
        }
    }
}
