package com.evtalio.reader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part 5 of 18 of the MangaAppController class. This part holds the
// library refresh flow, the reset of all visible library state, and the home refresh entry point.
// Members used here and declared in other parts:
//   private fun setReleaseAlertSettings(settings: ReleaseAlertSettings)
//   private fun setReleaseAlertDesiredSettings(settings: ReleaseAlertSettings)
//   private fun setReleaseAlertStatus(s: String)
//   internal fun setSupportReports(list: List<SupportReport>)
//   private fun setSupportCompose(context: SupportReportContext?)
//   private fun setSupportHistoryVisible(z: Boolean)
//   private fun setSupportError(s: String?)
//   private fun setLastLoadFailure(context: SupportReportContext?)
//   private fun setNotificationLibraryEntry(entry: LibraryEntry?)
//   private fun setReaderResumeChoice(choice: ReaderResumeChoice?)
//   private fun setSetupChecklistRequested(z: Boolean)
//   var previousDeviceTitles: Int (private set)
//   internal fun setBackupFromPreviousDevice(z: Boolean)
//   var downloadSettings: DownloadSettings (private set)
//   var recentlyRemoved: List<RemovedLibraryEntry> (private set)
//   internal fun setPendingBackup(backup: LibraryBackup?)
//   internal fun setBackupRestorePreview(preview: BackupRestorePreview?)
//   internal fun setDownloadHealth(report: DownloadHealthReport?)
//   internal fun setCheckingDownloadHealth(z: Boolean)
//   private fun setRecoveryCode(s: String?)
//   private fun setPersonalServers(list: List<PersonalServerConfig>)
//   internal fun setPersonalTitles(list: List<MangaTitle>)
//   internal fun setSelectedPersonalServer(s: String?)
//   private fun setPendingUndoId(s: String?)
//   private fun setMigrationOriginal(entry: LibraryEntry?)
//   private fun setMigrationTarget(title: MangaTitle?)
//   private fun setMigrationVisible(z: Boolean)
//   internal fun setDownloadRecovery(request: DownloadRecoveryRequest?)
//   private fun setCheckingLibraryUpdates(z: Boolean)
//   var library: List<LibraryEntry> (internal set)
//   var downloads: List<DownloadRecord> (private set)
//   var downloadBatches: List<DownloadBatch> (private set)
//   internal fun setNotice(s: String?)
//   val apiBase: String
//   private fun setNotificationSetupWanted(z: Boolean)
//   private fun setDetected(page: DetectedPage?)
//   val activeTitle: MangaTitle?
//   val activeChapter: MangaChapter?
//   var readerPages: List<String> (private set)
//   private fun setBrowserNavigationUrl(s: String?)
//   private fun setObservedBrowserPage(s: String?)
//   val readerOpen: Boolean
//   internal val accountId: String?
//   fun refreshLibraryUpdates(force: Boolean = false, quiet: Boolean = false): Job
//   internal fun refreshAccountSyncStatus()
//   internal fun requestForegroundSync()
//   fun refreshReleaseAlertStatus()
//   internal fun refreshSupportReports()
//   fun leaveSourceReaderFallback()
class MangaAppController(
    internal val scope: CoroutineScope
) {

    /**
     * Only one refresh job is kept at a time; refreshPending records calls that arrive while it
     * runs.
     */
    private var refreshJob: Job? = null
    private var refreshPending = false
    internal val readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite> = ReaderProgressWriter(scope)
    private var currentManifest: JSONObject? = null
    private var releaseStatusJob: Job? = null
    private var releaseStatusGeneration = 0L
    private var releaseStatusPending = false
    private var accountSyncStatusJob: Job? = null
    internal var accountSyncStatusGeneration = 0L
    private var supportReportsJob: Job? = null
    internal var supportReportsGeneration = 0L
    private var libraryUpdatesJob: Job? = null
    private var libraryUpdatesGeneration = 0L
    /**
     * Owner, endpoint and change stamp of the last published library. They decide whether a
     * refresh repeats its status refreshes.
     */
    private var publishedLibraryOwner: String? = null
    private var publishedLibraryEndpoint: String? = null
    private var publishedLibraryStamp: Long? = null
    internal var pendingRead = false
    internal var pendingBackupOwner: String? = null
    private var pendingUndoOwner: String? = null
    private var migrationOwner: String? = null
    private var libraryUpdatesShowFeedback = false

    internal fun refresh() {
        // Requests are coalesced. While a pass runs, a new call only sets refreshPending and the
        // running loop makes one more pass, so at most one refresh job is active.
        if (refreshJob?.isActive == true) {
            refreshPending = true
            return
        }
        refreshJob = scope.launch {
            do {
                // Cleared before the inputs are read, so a request arriving during the IO load
                // still causes another pass.
                refreshPending = false
                val owner = accountId
                val api = apiBase
                val sourceLibrary = library
                val sourceDownloads = downloads
                val sourceBatches = downloadBatches
                val sourceRemoved = recentlyRemoved
                val changes = LocalStore.libraryChanges.value
                // Worked out before the load, from the values this pass started with. When owner,
                // endpoint and change stamp all match the last published state, the status
                // refreshes below are skipped.
                val alreadyPublished = publishedLibraryOwner == owner &&
                    publishedLibraryEndpoint == api &&
                    publishedLibraryStamp == changes
                val snapshot = withContext(Dispatchers.IO) {
                    LibraryRefreshSnapshot(
                        entries = LocalStore.libraryEntries(
                            context = this@MangaAppController,
                            owner = owner,
                            downloads = sourceDownloads,
                            batches = sourceBatches,
                            removed = sourceRemoved
                        ),
                        previousDeviceTitles = LocalStore.previousDeviceImportCandidateCount(
                            context = this@MangaAppController,
                            owner = owner
                        ),
                        downloads = LocalStore.localDownloads(
                            this@MangaAppController,
                            owner
                        ),
                        batches = DownloadBatchStore.summaries(
                            this@MangaAppController,
                            owner,
                            sourceDownloads
                        ),
                        removed = LocalStore.recentlyRemovedLibrary(
                            this@MangaAppController,
                            owner
                        ),
                        personalServers = runCatching {
                            // Wrapped so a failure here does not abort the whole snapshot. It is
                            // carried as a Result and turned into a notice with an empty server
                            // list below.
                            LocalStore.personalServers(this@MangaAppController, owner)
                        },
                        cleanupDays = LocalStore.downloadCleanupDays(this@MangaAppController)
                    )
                }
                // Account or endpoint changed during the load, so the snapshot is dropped. Here
                // continue jumps to the while check, so the loop ends unless another refresh()
                // arrived meanwhile.
                if (accountId != owner || apiBase != api) {
                    continue
                }
                // Identity checks, not equality: if any list was replaced while the load ran, the
                // snapshot was built from stale inputs. It is discarded and another pass reads the
                // current lists.
                if (
                    library !== sourceLibrary ||
                    downloads !== sourceDownloads ||
                    downloadBatches !== sourceBatches ||
                    recentlyRemoved !== sourceRemoved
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
                publishedLibraryEndpoint = api
                publishedLibraryStamp = changes
                // Status refreshes run only when this library state was not already published.
                if (!alreadyPublished) {
                    refreshAccountSyncStatus()
                    refreshSupportReports()
                    refreshReleaseAlertStatus()
                }
                snapshot.personalServers.fold(
                    onSuccess = { setPersonalServers(it) },
                    onFailure = {
                        setNotice(it.message)
                        setPersonalServers(emptyList())
                    }
                )
                // Settings are copied only when the stored cleanup value differs, so an unchanged
                // value leaves the object as it is.
                if (downloadSettings.cleanupReadAfterDays != snapshot.cleanupDays) {
                    downloadSettings = downloadSettings.copy(cleanupReadAfterDays = snapshot.cleanupDays)
                }
                // An open reader still showing remote pages switches to the downloaded copy. This
                // happens only when the matching download is complete and every local page file
                // exists.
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
     * Clearing the published owner, endpoint and stamp makes the next refresh publish as new, so
     * its status refreshes run again. Replacing library, downloads, batches and recentlyRemoved
     * also makes a refresh in flight fail its identity check and reload.
     */
    private fun clearVisibleLibrary() {
        readerProgressWriter.invalidate()
        leaveSourceReaderFallback()
        pendingRead = false
        setBrowserNavigationUrl(null)
        setObservedBrowserPage(null)
        setDetected(null)
        publishedLibraryOwner = null
        publishedLibraryEndpoint = null
        publishedLibraryStamp = null
        // Each generation is bumped before its job is cancelled, so a result carrying the older
        // generation no longer matches the current one.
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
        // Reset to 0 days; the next refresh writes the stored value back whenever it differs.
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
     * Home refresh reloads local state, asks for a foreground sync, and forces a quiet
     * library-update check.
     */
    fun requestHomeLibraryRefresh() {
        refresh()
        requestForegroundSync()
        refreshLibraryUpdates(force = true, quiet = true)
    }


    companion object
}
