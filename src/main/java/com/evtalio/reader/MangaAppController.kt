package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.reader.source.SourceEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Screen state lives in Compose MutableState fields so the UI recomposes when they change. Any
 * lateinit field read before it is assigned throws UninitializedPropertyAccessException.
 */
class MangaAppController {
    private lateinit var context: Context
    private lateinit var store: LocalStore
    private lateinit var session: SecureSession
    private lateinit var api: ApiClient
    private lateinit var engine: SourceEngine
    private lateinit var files: DownloadEngine
    private lateinit var settings: SharedPreferences
    private lateinit var downloadPreferences: DownloadPreferences
    private lateinit var personalStore: PersonalServerStore
    private lateinit var personalClient: PersonalLibraryClient
    private lateinit var downloadSettings: MutableState<DownloadSettings>
    private lateinit var recentlyRemoved: MutableState<RecentlyRemovedState>
    private lateinit var pendingBackup: MutableState<PendingAccountBackup?>
    private lateinit var backupRestorePreview: MutableState<BackupRestorePreview?>
    private lateinit var downloadHealth: MutableState<List<DownloadHealthItem>>
    private lateinit var checkingDownloadHealth: MutableState<Boolean>
    private lateinit var recoveryCode: MutableState<String?>
    private lateinit var personalServers: MutableState<List<PersonalServer>>
    private lateinit var personalTitles: MutableState<List<PersonalTitle>>
    private lateinit var personalPage: MutableState<PersonalLibraryPage?>
    private lateinit var personalHasMore: MutableState<Boolean>
    private lateinit var selectedPersonalServer: MutableState<String?>
    private lateinit var pendingUndoId: MutableState<String?>
    private lateinit var migrationOriginal: MutableState<String?>
    private lateinit var migrationTarget: MutableState<String?>
    private lateinit var migrationVisible: MutableState<Boolean>
    /**
     * A kotlinx Mutex is not reentrant: locking it again from a coroutine that already holds it
     * suspends forever.
     */
    private lateinit var sourceShortcutLock: Mutex
    private lateinit var downloadRecovery: MutableState<DownloadRecoveryState>
    private lateinit var checkingLibraryUpdates: MutableState<Boolean>
    private lateinit var account: MutableState<Account?>
    private lateinit var library: MutableState<List<LibraryTitle>>
    private lateinit var downloads: MutableState<List<DownloadCard>>
    private lateinit var downloadBatches: MutableState<List<DownloadBatch>>
    private lateinit var working: MutableState<Boolean>
    private lateinit var accountRemovalConfirmation: MutableState<Boolean>
    private lateinit var notice: MutableState<String?>
    private lateinit var apiEndpoint: MutableState<String?>
    private lateinit var detected: MutableState<List<DetectedManga>>
    private lateinit var activeTitle: MutableState<MangaTitle?>
    private lateinit var activeChapter: MutableState<MangaChapter?>
    private lateinit var readerPages: MutableState<List<MangaPage>>
    private lateinit var readerPage: MutableState<Int>
    private lateinit var readerOffset: MutableState<Float>
    private lateinit var prefs: MutableState<ReaderPreferences>
    private lateinit var browserUrl: MutableState<String?>
    private lateinit var browserNavigationUrl: MutableState<String?>
    private lateinit var observedBrowserPage: MutableState<ObservedBrowserPage?>
    private lateinit var readerOpen: MutableState<Boolean>
    private lateinit var scope: CoroutineScope
    private var accountSyncStatusGeneration = 0L
    private var accountSyncStatusJob: Job? = null
    private lateinit var syncLock: Mutex
    private lateinit var syncState: AccountSyncState
    private lateinit var connectivity: ConnectivityManager
    private lateinit var hasInternet: MutableState<Boolean>
    private lateinit var syncNetworkCallback: ConnectivityManager.NetworkCallback
    private var syncLater: Job? = null
    private var libraryUpdatesJob: Job? = null
    // Generation of the current library-update check.
    private var libraryUpdatesGeneration = 0L
    private var libraryUpdatesShowFeedback = false
    private var readerCatalogJob: Job? = null
    private var publishedLibraryOwner: String? = null
    private var publishedLibraryEndpoint: String? = null
    private var publishedLibraryStamp: Long? = null
    private var navTitle: MangaTitle? = null
    private var navChapterId: String? = null
    private var navPrevious: MangaChapter? = null
    private var navNext: MangaChapter? = null
    private lateinit var pushStatus: MutableState<PushTokenStatus>
    private lateinit var releasePreferences: ReleaseAlertPreferences
    private lateinit var releaseAlertSettings: MutableState<ReleaseAlertSettings>
    private lateinit var releaseAlertDesiredSettings: MutableState<ReleaseAlertSettings>
    private lateinit var releaseAlertStatus: MutableState<ReleaseAlertSubscriptionStatus?>
    private lateinit var accountSyncStatus: MutableState<AccountSettingsSyncState>
    private var releaseStatusJob: Job? = null
    private var releaseStatusGeneration = 0L
    private var releaseStatusPending = false
    private lateinit var releaseListener: SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var supportStore: SupportReportStore
    private lateinit var supportReports: MutableState<List<SupportReportSummary>>
    private lateinit var supportCompose: MutableState<SupportDraft?>
    private lateinit var supportCategory: MutableState<String>
    private lateinit var supportHistoryVisible: MutableState<Boolean>
    private lateinit var supportSending: MutableState<Boolean>
    private lateinit var supportError: MutableState<String?>
    private var supportReportsJob: Job? = null
    private var supportReportsGeneration = 0L
    private lateinit var lastLoadFailure: MutableState<String>
    private lateinit var sourceReaderFallback: MutableState<String?>
    private lateinit var offeredSourceReader: MutableState<String?>
    private lateinit var notificationLibraryEntry: MutableState<String?>
    private lateinit var notificationSetupWanted: MutableState<Boolean?>
    private lateinit var readerResumeChoice: MutableState<String?>
    private lateinit var setupChecklistRequested: MutableState<Boolean>
    /**
     * MutableIntState holds the count as a primitive Int, so updates are not boxed.
     */
    private lateinit var previousDeviceTitles: MutableIntState
    private lateinit var backupFromPreviousDevice: MutableState<Boolean>
    private var refreshJob: Job? = null
    private var refreshPending = false
    private var foregroundSyncJob: Job? = null
    private var foreground = false
    private var foregroundSession: AccountSessionSnapshot? = null
    private var token: String? = null
    private var currentManifest: JSONObject? = null
    private var pendingUndoOwner: String? = null
    private var pendingBackupOwner: String? = null
    private lateinit var backwardLandingChapterId: MutableState<String?>
    /**
     * Progress is written on Dispatchers.IO through store.addHistory. The bookmark is reopened
     * only when the write's owner still matches the current account, token and auth mode. A save
     * that finishes after a sign-out or account switch therefore leaves the other session's reader
     * alone. The bookmark always reopens at offset 0f.
     */
    private val readerProgressWriter = ReaderProgressWriter<ReaderProgressWrite>(
        scope = scope,
        write = { write -> withContext(Dispatchers.IO) { store.addHistory(write.title, write.chapter) } },
        apply = { write ->
            if (sameSession(write.owner, currentAccount(), token, authMode())) openChapterBookmark(write.mark, 0f)
        },
        onFailure = {
            ui { notice.value = "Could not save chapter progress while closing. Continue from Library." }
        }
    )
    private var pendingRead = false
    private var browserDocument = 0L
    private var migrationOwner: String? = null

    companion object {
        /**
         * 15 × 60,000 ms = 900,000 ms, which is fifteen minutes between library checks.
         */
        const val LIBRARY_CHECK_INTERVAL_MS = 15L * 60_000L

        /**
         * Companion state is shared by every controller instance in the process, not per screen.
         * This map is a Compose state map, so UI reading it recomposes when an owner is added or
         * removed.
         */
        private val deletingDownloadOwners = mutableStateMapOf<String, Boolean>()
        /**
         * Plain map, not observed by Compose. Changes here never trigger recomposition on their
         * own.
         */
        private val downloadPreparations = mutableMapOf<String, MutableSet<Job>>()
        private val libraryUpdateChecks = mutableMapOf<String, Long>()
        /**
         * Compose state map, so account rows reading it recompose while a removal is in progress.
         */
        private val removingAccounts = mutableStateMapOf<String, Boolean>()
        /**
         * Created with no replay and no buffer. An event emitted while nobody collects is dropped,
         * and emit suspends until every active collector has taken the value.
         */
        private val removedAccount = MutableSharedFlow<RemovedHostedAccount>()
    }
}
