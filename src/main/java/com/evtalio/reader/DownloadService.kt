/*
 * Runs chapter and batch downloads as coroutines inside a foreground service, tracking live work
 * in shared concurrent maps keyed "account:id" that outlive any one service instance. Companion
 * functions called by the app change the block and pause sets and bump per-batch command versions,
 * then send an intent; onStartCommand drops batch intents whose epoch no longer matches the
 * current version. Every control block, batch job and chapter job asks stopWhenIdle to run when it
 * ends, and the service stops only once the job maps are empty and no control block is running.
 * Network and preference callbacks pause all work when Wi-Fi-only is set and validated Wi-Fi is
 * missing, while timeout and destroy cancel serviceJob.
 */
package com.evtalio.reader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class DownloadService : Service() {
    /**
     * Set first in onDestroy; once true, new commands are refused and completion handlers stop
     * scheduling stopWhenIdle.
     */
    @Volatile private var destroyed = false
    internal lateinit var store: LocalStore
    internal lateinit var preferences: DownloadPreferences
    private val serviceJob = SupervisorJob()
    /**
     * All download work is a child of serviceJob, so cancelling it in onTimeout or onDestroy
     * cancels everything; the supervisor keeps one failing child from cancelling the rest.
     */
    private val scope = CoroutineScope(serviceJob + Dispatchers.IO)
    /**
     * stopWhenIdle is always scheduled here on the main thread, so calls coming from IO completion
     * handlers take turns on one thread.
     */
    internal val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Counts control blocks still running; stopWhenIdle refuses to stop while it is above zero.
     */
    internal val controls = AtomicInteger(0)
    /**
     * stopSelfResult only stops for the newest start id, so a command that arrives later keeps the
     * service alive.
     */
    private var latestStartId = 0
    /**
     * Any change to the default network re-checks the Wi-Fi-only rule.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = pauseForWifiPreference()

        override fun onLost(network: Network) = pauseForWifiPreference()
    }
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> pauseForWifiPreference() }

    /**
     * Registers the preference and network listeners before going foreground, so a preference
     * change or network loss can pause work from the start.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        store = LocalStore(this)
        preferences = DownloadPreferences(this)
        preferences.register(preferenceListener)
        getSystemService(ConnectivityManager::class.java)!!
            .registerDefaultNetworkCallback(connectivityCallback)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("chapter-downloads", "Chapter downloads", NotificationManager.IMPORTANCE_LOW),
        )
        // A service launched through startForegroundService has to call startForeground soon
        // after, so this happens before any command is handled.
        startForeground(70, notification("Preparing your download queue", 0, 0))
    }

    internal fun notification(
        text: String,
        done: Int,
        total: Int,
    ): android.app.Notification {
        val builder = Notification.Builder(this, "chapter-downloads")
            .setContentTitle("EvtaLio downloads")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_evtalio)
            .setOngoing(true)
        // A determinate bar appears only when total is positive; done 3 with total 10 shows 3 of
        // 10, while total 0 shows text only.
        if (total > 0) builder.setProgress(total, done, false)
        return builder.build()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Recorded before the intent is checked, so even a rejected command becomes the id that
        // stopWhenIdle passes to stopSelfResult.
        latestStartId = startId
        val account = intent?.getStringExtra("account")
        val id = intent?.getStringExtra("id")
        if (intent == null || destroyed || account.isNullOrBlank() || id.isNullOrBlank()) {
            stopWhenIdle()
            return START_NOT_STICKY
        }
        val action = intent.getStringExtra("action") ?: "chapter"
        // Chapter and repair intents carry the default epoch 0, and only the batch actions compare
        // it.
        val epoch = intent.getLongExtra("epoch", 0)
        if (action == "pauseBatch") {
            // The caller has already cancelled the jobs; this step only persists the paused
            // records.
            control {
                batchGate(account, id).withLock {
                    // Only the latest command for this batch may pause its records.
                    if (version(account, id).get() == epoch) {
                        store.pauseBatchRecords(account, id, "Batch paused.")
                    }
                }
            }
            return START_NOT_STICKY
        }
        if (action == "batch" || action == "resumeBatch") {
            // For example, startBatch raises the version to 5 and sends 5; if pauseBatch then
            // raises it to 6, the batch intent still carrying 5 is dropped.
            if (blockedAccounts.contains(account) || version(account, id).get() != epoch) {
                return START_NOT_STICKY
            }
            startBatchJob(account, id, action == "resumeBatch", epoch)
            return START_NOT_STICKY
        }
        if (blockedAccounts.contains(account)) return START_NOT_STICKY
        // Loads the record and, when its batchId is not blank, its batch, then passes both with
        // two callbacks: one restarts the batch at its current version, the other starts the
        // chapter even if its batch is paused. An unknown id does nothing.
        control {
            val record = store.download(account, id) ?: return@control
            val batch = record.batchId.takeIf { it.isNotBlank() }?.let { store.batch(account, it) }
            routeDownloadCommand(
                action,
                record,
                batch,
                { target -> startBatchJob(account, target.id, false, version(account, target.id).get()) },
                { download -> startChapter(account, download.id, download.batchId, allowPausedBatch = true) },
            )
        }
        return START_NOT_STICKY
    }

    private fun control(block: suspend () -> Unit) {
        // Incremented before the launch, so a stopWhenIdle that runs between the launch and the
        // block's start still sees pending work.
        controls.incrementAndGet()
        scope.launch {
            try {
                block()
            } finally {
                // Only the block that brings the count back to zero schedules the idle check.
                if (controls.decrementAndGet() == 0 && !destroyed) {
                    lifecycleScope.launch { stopWhenIdle() }
                }
            }
        }
    }

    @Synchronized private fun startBatchJob(
        account: String,
        id: String,
        resume: Boolean,
        epoch: Long,
    ) {
        // A plain start is a no-op while the batch job is active; a resume cancels the current job
        // and passes it to BatchJob.
        val key = key(account, id)
        val existing = batches[key]
        if (existing?.isActive == true && !resume) return
        if (resume) existing?.cancel()
        // Started lazily so the map entry and completion handler exist before the body runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            BatchJob(existing, account, id, epoch, resume, key, this@DownloadService)(this)
        }
        batches[key] = job
        job.invokeOnCompletion {
            // The two-argument remove drops the entry only if it still points at this job, so a
            // replacement started by a resume stays mapped.
            batches.remove(key, job)
            if (!destroyed) lifecycleScope.launch { stopWhenIdle() }
        }
        job.start()
    }

    @Synchronized
    internal fun startChapter(
        account: String,
        id: String,
        batchId: String = "",
        allowPausedBatch: Boolean = false,
    ): Job? {
        val key = key(account, id)
        // Returns null for a blocked account or download, and for a chapter whose batch is paused
        // unless allowPausedBatch is set; an active job for the key is returned instead of a
        // duplicate.
        if (blockedAccounts.contains(account) || blockedDownloads.contains(key)) {
            return null
        }
        if (
            !allowPausedBatch &&
            batchId.isNotBlank() &&
            pausedBatches.contains(key(account, batchId))
        ) return null
        val existing = jobs[key]
        if (existing?.isActive == true) return existing
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val ready = ChapterDownloadTask(existing, account, id, key, allowPausedBatch, batchId, this@DownloadService).run(this)
            // When the task reports false, the job ends without a notification.
            if (!ready) return@launch
            val record = store.download(account, id)
            // The batch is loaded only when the stored record still belongs to the batch this job
            // was started for.
            val batch = record?.batchId?.takeIf { it == batchId && it.isNotBlank() }
                ?.let { store.batch(account, it) }
            // Uses id.hashCode() as the notification id, so a later result for the same chapter
            // replaces the earlier one; the error text is cut to 120 characters.
            getSystemService(NotificationManager::class.java)!!.notify(
                id.hashCode(),
                Notification.Builder(this@DownloadService, "chapter-downloads")
                    .setContentTitle(
                        when {
                            record?.state == "complete" ->
                                batch?.progressMessage()?.let { "$it finished" }
                                    ?: "Chapter finished"

                            record?.state == "paused" -> "Chapter paused"
                            else -> "Chapter needs attention"
                        },
                    )
                    .setContentText(
                        record?.error?.take(120)
                    )
                    .setSmallIcon(
                        if (record?.state == "complete") {
                            R.drawable.ic_evtalio
                        } else {
                            android.R.drawable.stat_notify_error
                        },
                    )
                    .setAutoCancel(true)
                    .build(),
            )
        }
        jobs[key] = job
        // Maps a chapter key to its batch key, or to an empty string for a standalone chapter;
        // pauseBatch uses it to find a batch's running chapters.
        jobBatches[key] = if (batchId.isBlank()) "" else key(account, batchId)
        job.invokeOnCompletion {
            // True only if this job was still the mapped one; when a newer job replaced it, its
            // entries and record are left alone.
            if (jobs.remove(key, job)) {
                jobBatches.remove(key)
                if (job.isCancelled) {
                    // A cancelled chapter that was still working, or queued behind a block, keeps its saved pages.
                    runCatching {
                        store.download(account, id)
                            ?.takeIf { record ->
                                record.state == "downloading" || (
                                    record.state == "queued" && (
                                        blockedAccounts.contains(account) ||
                                            blockedDownloads.contains(key) ||
                                            (batchId.isNotBlank() && pausedBatches.contains(key(account, batchId)))
                                        )
                                    )
                            }
                            ?.let { record ->
                                store.putDownload(
                                    account,
                                    record.copy(state = "paused", error = "Paused. Retry to continue saved pages."),
                                )
                            }
                    }
                }
            }
            if (!destroyed) lifecycleScope.launch { stopWhenIdle() }
        }
        job.start()
        return job
    }

    private fun pauseForWifiPreference() {
        // Does nothing unless the preferences are loaded, Wi-Fi-only is on and validated Wi-Fi is
        // missing.
        if (destroyed || !this::preferences.isInitialized || !preferences.read().wifiOnly) return
        if (preferences.validatedWifi()) return
        control {
            // Marking each batch paused first makes startChapter refuse its chapters while the
            // cancellations take effect.
            val paused = batches.entries.toList().onEach { (key, job) ->
                pausedBatches.add(key)
                job.cancel()
            }
            val chapters = jobs.entries.toList().onEach { (_, job) -> job.cancel() }
            (paused.map { it.value } + chapters.map { it.value }).distinct().joinAll()
            val reason = "Wi-Fi-only downloads are enabled. Connect to validated Wi-Fi, then resume."
            paused.forEach { (key, _) ->
                val (account, batchId) = key.split(":", limit = 2)
                store.pauseBatchRecords(account, batchId, reason)
            }
            chapters.forEach { (key, _) ->
                val (account, downloadId) = key.split(":", limit = 2)
                // Completed chapters keep their state; every other chapter is marked paused at the
                // preferences stage.
                store.download(account, downloadId)?.takeIf { it.state != "complete" }?.let {
                    store.putDownload(
                        account,
                        it.copy(
                            state = "paused",
                            error = reason,
                            failureStage = "preferences",
                            failedAt = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

    internal fun hasValidatedInternet(): Boolean =
        runCatching {
            val connectivity = getSystemService(ConnectivityManager::class.java)!!
            val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(false)

    internal fun stopWhenIdle() {
        if (!destroyed && jobs.isEmpty() && batches.isEmpty() && controls.get() == 0) {
            // If a newer start id exists, stopSelfResult returns false and the foreground
            // notification stays up.
            if (stopSelfResult(latestStartId)) stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // Gathers every account with live work and blocks it, so later intents and startChapter
        // calls for those accounts are refused.
        val accounts = (jobs.keys + batches.keys).map { it.substringBefore(':') }.toSet()
        blockedAccounts.addAll(accounts)
        serviceJob.cancel()
        val appContext = applicationContext
        // Runs on a fresh scope with the application context, because serviceJob is already
        // cancelled and the service is stopping.
        CoroutineScope(Dispatchers.IO).launch {
            stopBatchesOnTimeout(appContext, accounts)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Set before cancelling, so completion handlers fired by the cancellation skip
        // stopWhenIdle.
        destroyed = true
        if (instance === this) instance = null
        if (this::preferences.isInitialized) preferences.unregister(preferenceListener)
        runCatching {
            getSystemService(ConnectivityManager::class.java)!!
                .unregisterNetworkCallback(connectivityCallback)
        }
        lifecycleScope.cancel()
        serviceJob.cancel()
        // Closes the store only after every child of serviceJob has finished, so cancelled jobs
        // can still use it while unwinding.
        CoroutineScope(Dispatchers.IO).launch {
            serviceJob.join()
            store.close()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This state is static, so it stays alive between service instances and is read and written
     * from app threads as well as from service coroutines.
     */
    companion object {
        @Volatile
        private var instance: DownloadService? = null
        internal val jobs = ConcurrentHashMap<String, Job>()
        internal val batches = ConcurrentHashMap<String, Job>()
        internal val jobBatches = ConcurrentHashMap<String, String>()
        private val lifecycleGates = ConcurrentHashMap<String, Mutex>()
        private val batchGates = ConcurrentHashMap<String, Mutex>()
        private val commandVersions = ConcurrentHashMap<String, AtomicLong>()
        internal val blockedAccounts = ConcurrentHashMap.newKeySet<String>()
        internal val blockedDownloads = ConcurrentHashMap.newKeySet<String>()
        internal val pausedBatches = ConcurrentHashMap.newKeySet<String>()
        /**
         * One semaphore bounds concurrent chapter transfers across all accounts and batches.
         */
        internal val transfers = Semaphore(DownloadBatchPolicy.MAX_CONCURRENT_CHAPTERS)

        internal fun key(
            account: String,
            id: String,
        ) = "$account:$id"

        internal fun gate(
            account: String,
            id: String,
        ) = lifecycleGates.computeIfAbsent(key(account, id)) { Mutex() }

        internal fun batchGate(
            account: String,
            id: String,
        ) = batchGates.computeIfAbsent(key(account, id)) { Mutex() }

        /**
         * Command counter per batch; it is only ever incremented, and the stored value is the
         * epoch a batch intent must match.
         */
        internal fun version(
            account: String,
            id: String,
        ) = commandVersions.computeIfAbsent(key(account, id)) { AtomicLong() }

        private fun send(
            context: Context,
            action: String,
            account: String,
            id: String,
            epoch: Long = 0,
        ) {
            context.startForegroundService(
                Intent(context, DownloadService::class.java)
                    .putExtra("action", action)
                    .putExtra("account", account)
                    .putExtra("id", id)
                    .putExtra("epoch", epoch),
            )
        }

        fun start(
            context: Context,
            account: String,
            id: String,
        ) {
            // Clears the account and download blocks so the command gets past the checks in
            // onStartCommand and startChapter.
            blockedAccounts.remove(account)
            blockedDownloads.remove(key(account, id))
            send(context, "chapter", account, id)
        }

        fun repair(
            context: Context,
            account: String,
            id: String,
        ) {
            blockedAccounts.remove(account)
            blockedDownloads.remove(key(account, id))
            send(context, "repair", account, id)
        }

        fun startBatch(
            context: Context,
            account: String,
            id: String,
        ) {
            blockedAccounts.remove(account)
            pausedBatches.remove(key(account, id))
            // The intent carries the new version, which makes any older batch intent for this
            // batch stale.
            send(context, "batch", account, id, version(account, id).incrementAndGet())
        }

        fun pauseBatch(
            context: Context,
            account: String,
            id: String,
        ) {
            // Cancels at once on the caller's thread, before the intent reaches the service.
            pausedBatches.add(key(account, id))
            batches[key(account, id)]?.cancel()
            jobs.filterKeys { jobBatches[it] == key(account, id) }.values.forEach { it.cancel() }
            send(context, "pauseBatch", account, id, version(account, id).incrementAndGet())
        }

        fun resumeBatch(
            context: Context,
            account: String,
            id: String,
        ) {
            blockedAccounts.remove(account)
            send(context, "resumeBatch", account, id, version(account, id).incrementAndGet())
        }

        fun hasLiveWork(account: String) =
            jobs.keys.any { it.startsWith("$account:") } ||
                batches.keys.any { it.startsWith("$account:") }

        fun cancel(
            account: String,
            id: String,
        ) {
            // The block stays until start or repair clears it, so startChapter will not restart
            // this chapter.
            blockedDownloads.add(key(account, id))
            jobs[key(account, id)]?.cancel()
        }

        fun cancelAccount(account: String) {
            blockedAccounts.add(account)
            batches.filterKeys { it.startsWith("$account:") }.forEach { (key, job) ->
                pausedBatches.add(key)
                job.cancel()
            }
            jobs.filterKeys { it.startsWith("$account:") }.values.forEach { it.cancel() }
            val service = instance
            // Paused records are written only while a service instance exists.
            if (service != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    cancelAccountPause(service, account)
                }
            }
        }

        suspend fun cancelAndJoin(
            account: String,
            id: String,
        ) {
            // Loops because a new job can be registered under the key while the old one is joined;
            // it ends once the key has no job.
            while (true) {
                val job = jobs[key(account, id)] ?: return
                job.cancelAndJoin()
                jobs.remove(key(account, id), job)
                if (jobs[key(account, id)] == null) break
            }
        }

        suspend fun <T> withDownloadStopped(
            account: String,
            id: String,
            action: suspend () -> T,
        ): T {
            // Cancels before taking the gate, so a running job is already stopping while this
            // waits for the lock; action then runs with no job for the key.
            cancel(account, id)
            return gate(account, id).withLock {
                cancelAndJoin(account, id)
                action()
            }
        }

        suspend fun stopDownloads(
            account: String,
            batchIds: List<String>,
            downloadIds: List<String>,
        ) {
            val removedDownloads = downloadIds.distinct()
            val removedBatches = batchIds.distinct()
            // Bumping versions first makes onStartCommand drop any batch intent already sent, and
            // marking batches paused stops their chapters from starting.
            removedBatches.forEach {
                version(account, it).incrementAndGet()
                pausedBatches.add(key(account, it))
            }
            removedDownloads.forEach { cancel(account, it) }
            removedBatches.mapNotNull { batches[key(account, it)] }
                .distinct()
                .forEach { it.cancel() }
            // Joins each batch job and removes its entry only if it is still the same job.
            removedBatches.forEach {
                val batchKey = key(account, it)
                batches[batchKey]?.let { job ->
                    job.cancelAndJoin()
                    batches.remove(batchKey, job)
                }
            }
            // Each download is cancelled and joined under its lifecycle gate with an empty action.
            removedDownloads.forEach {
                withDownloadStopped(account, it) {}
            }
            // Wait for any batch job still holding the gate to finish.
            removedBatches.forEach { batchId ->
                batchGate(account, batchId).withLock {}
            }
        }
    }
}
