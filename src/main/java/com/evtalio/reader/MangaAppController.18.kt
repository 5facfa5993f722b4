package com.evtalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtalio.reader.source.DownloadEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
class MangaAppController(val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val store = LocalStore(context)

    private val files = DownloadEngine(context)

    private val supportStore = SupportReportStore(context)
    private val releasePreferences = ReleaseAlertPreferences(context)
    private val releaseListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> }
    private val readerProgressWriter = ReaderProgressWriter<ReaderProgressWrite>(scope, store)
    private val downloadPreferences = DownloadPreferences(context)
    private val syncNetworkCallback = object : ConnectivityManager.NetworkCallback() {}

    private var syncLater: Job? = null
    companion object {
        /**
         * Companion state is shared by every controller instance and keyed by account owner, so a
         * removal claimed by one instance also blocks removal from another.
         */
        private val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
        // Preparation jobs per account owner.
        private val downloadPreparations = mutableMapOf<String, MutableSet<Job>>()
    }

    private suspend fun removeDownloadFiles(owner: String, record: DownloadRecord) {
        // Chapter files are removed by the download engine.
        files.removeChapter(owner, record.mangaId, record.chapter.id)
        if (record.mangaId != "sample-pepper-carrot") return
        // The sample manga also keeps files under sample/<owner>.
        withContext(Dispatchers.IO) {
            val folder = java.io.File(context.noBackupFilesDir, "sample/$owner")
            // A folder that is already missing counts as removed; only a partial delete throws.
            if (!folder.deleteRecursively()) {
                throw java.io.IOException("The sample files could not be removed. Please try again.")
            }
        }
    }

    fun deleteDownload(id: String) {
        val owner = accountId
        // An unknown download id does nothing.
        val record = store.download(owner, id) ?: return
        runBusy { MaintenanceController.deleteDownloadBlock(owner, id, this, record) }
    }

    fun deleteAllDownloads() = deleteDownloadGroup(null)

    fun deleteMangaDownloads(mangaId: String) = deleteDownloadGroup(mangaId)

    fun checkDownloadedChapters(mangaId: String? = null) {
        // The flag is set before launching, so repeated calls start a single check.
        if (checkingDownloadHealth) return
        val owner = accountId
        checkingDownloadHealth = true
        downloadHealth = null
        scope.launch { MaintenanceController.checkDownloadedChaptersBlock(owner, this@MangaAppController, mangaId) }
    }

    fun dismissDownloadHealth() {
        downloadHealth = null
    }

    fun repairDownloadedChapters() {
        val report = downloadHealth ?: return
        val owner = accountId
        // A report built for another account is discarded rather than applied to the current one.
        if (report.owner != owner) {
            downloadHealth = null
            return
        }
        // Only repairable entries are kept, and the ids are captured before the report is cleared.
        val ids = report.damaged.filter { it.repairable }.map { it.downloadId }.toSet()
        downloadHealth = null
        runDownloadPreparation(owner) {
            // Repair refetches pages, so it follows the download network policy.
            require(DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) { "Connect to Wi-Fi or change Download preferences to repair pages." }
            var queued = 0
            for (id in ids) {
                // Stop queueing as soon as the account switches; the remaining ids belong to the
                // previous owner.
                if (owner != accountId) return@runDownloadPreparation
                // Read the record again after every suspension; it may have been deleted meanwhile.
                val record = withContext(Dispatchers.IO) { store.download(owner, id) } ?: continue
                // Stop a live worker for this chapter while its pages are repaired.
                DownloadService.withDownloadStopped(owner, id) { repairMissingPages(owner, record) }
                // The account can change during the repair itself, so queueing is checked again.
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
                .mapNotNull { r -> r.localPages.map(::java.io.File).takeIf { it.isNotEmpty() && it.all(java.io.File::isFile) }?.sumOf { it.length() } }
            LibraryMaintenancePolicy.estimateBytes(samples, count)
        }
        // A late estimate is returned as null when the active account changed while the files were
        // being measured.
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
        runBusy { MaintenanceController.deleteDownloadGroupBlock(preparations, owner, this, mangaId) }
    }

    fun release() {
        readerProgressWriter.close()
        // Stop network-triggered sync before the scope and stores are closed; failures are ignored.
        runCatching { context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(syncNetworkCallback) }
        onAppBackgrounded()
        releasePreferences.unregister(releaseListener)
        syncLater?.cancel()
        // Background work of this controller runs in scope.
        scope.cancel()
        supportStore.close()
        store.close()
    }
}
