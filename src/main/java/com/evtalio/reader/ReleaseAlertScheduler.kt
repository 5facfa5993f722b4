/*
 * Keeps two persisted JobScheduler jobs, a periodic check and a one-off check, in line with the
 * stored release-alert settings and the current owner. The public entry points start work on a
 * background scope. reconcileNow runs one call at a time under a mutex. When alerts are disabled
 * it clears notifications and pending ledger entries. It cancels both jobs when auto refresh is
 * off or there is no owner. Otherwise it syncs the ledger with the local store and reschedules the
 * periodic job only when its owner, interval or network type differ. requestCheck reconciles
 * first, then queues a one-off check and reports progress through ReleaseCheckFeedback.
 */
package com.evtalio.reader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns the two durable Android jobs: periodic checks and explicit refreshes. */
object ReleaseAlertScheduler {
    /**
     * JobScheduler identifies jobs by these IDs, and scheduling an existing ID replaces that job.
     */
    const val PERIODIC_JOB_ID = 1297351169
    const val CHECK_NOW_JOB_ID = 1297351170
    /**
     * Key that stores the owner in job extras, so a pending job can be matched against the current
     * owner.
     */
    const val EXTRA_OWNER = "release.owner"
    /**
     * With SupervisorJob, a failing launch does not cancel the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes reconcileNow so that concurrent callers cannot interleave their cancel and
     * schedule steps.
     */
    private val schedulingGate = Mutex()

    fun reconcile(context: Context) {
        val app = context.applicationContext
        // Fire-and-forget: any failure is discarded by runCatching.
        scope.launch { runCatching { reconcileNow(app) } }
    }

    suspend fun reconcileNow(context: Context) = schedulingGate.withLock { withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val settings = ReleaseAlertPreferences(app).read()
        val owner = ReleaseAlertOwner.current(app)
        ReleaseCheckFeedback.retainOwner(owner)
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val notifier = ReleaseAlertNotifier(app).also { it.cancelInactiveOwner(owner) }
        if (!settings.enabled) {
            notifier.cancelAll()
            if (owner != null) ReleaseAlertLedger(app).use { it.clearPending(owner) }
        }
        if (!settings.autoRefresh || owner == null) {
            scheduler.cancel(PERIODIC_JOB_ID)
            scheduler.cancel(CHECK_NOW_JOB_ID)
            // A feedback state that is still running or never completed (completedAt == 0) is
            // marked finished, so it does not stay pending.
            owner?.let { ReleaseCheckFeedback.states.value[it]
                ?.takeIf { state -> state.running || state.completedAt == 0L }
                ?.let { ReleaseCheckFeedback.finished(owner, "Background library refresh is off.") } }
            return@withContext
        }
        LocalStore(app).use { store -> ReleaseAlertLedger(app).use { ledger ->
            val trusted = store.entries(owner)
            // Each value that prune returns has its notification for this owner cancelled.
            ledger.prune(owner, trusted).forEach { notifier.cancel(owner, it) }
            ledger.seed(owner, trusted)
        } }
        // For example, 15 minutes becomes 900,000 ms.
        val intervalMillis = settings.intervalMinutes * 60_000L
        val networkType = if (settings.wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
        val existing = scheduler.getPendingJob(PERIODIC_JOB_ID)
        // If the pending job already matches the owner, interval and network type, it is left as
        // it is.
        if (existing?.extras?.getString(EXTRA_OWNER) == owner &&
            existing.intervalMillis == intervalMillis && existing.networkType == networkType) return@withContext
        scheduler.cancel(CHECK_NOW_JOB_ID)
        // Skip scheduling if the active owner changed meanwhile.
        if (ReleaseAlertOwner.current(app) != owner) return@withContext
        scheduler.schedule(builder(app, PERIODIC_JOB_ID, owner, settings)
            .setPeriodic(intervalMillis, maxOf(5L * 60L * 1000L, intervalMillis / 6L)).build())
    } }

    fun requestCheck(context: Context, expectedOwner: String? = null) {
        val app = context.applicationContext
        scope.launch {
            // Starts as expectedOwner so that the catch block can still settle feedback if the
            // failure happens before the owner is read.
            var requestedOwner: String? = expectedOwner
            try {
                reconcileNow(app)
                val owner = ReleaseAlertOwner.current(app)
                // When there is no owner, or the caller expected a different one, the expected
                // owner's feedback is cleared and nothing is queued.
                if (owner == null || expectedOwner != null && owner != expectedOwner) {
                    expectedOwner?.let { ReleaseCheckFeedback.clearOwner(it) }
                    return@launch
                }
                requestedOwner = owner
                val settings = ReleaseAlertPreferences(app).read()
                if (!settings.autoRefresh) {
                    ReleaseCheckFeedback.finished(owner, "Background library refresh is off.")
                    return@launch
                }
                val scheduler = app.getSystemService(JobScheduler::class.java)!!
                // The state is marked queued before the duplicate check, so a repeated request
                // still shows as queued.
                ReleaseCheckFeedback.queued(owner)
                val existing = scheduler.getPendingJob(CHECK_NOW_JOB_ID)
                // A one-off job is already pending for this owner, so no second one is scheduled.
                if (existing?.extras?.getString(EXTRA_OWNER) == owner) return@launch
                if (ReleaseAlertOwner.current(app) != owner) {
                    ReleaseCheckFeedback.clearOwner(owner)
                    return@launch
                }
                val result = scheduler.schedule(builder(app, CHECK_NOW_JOB_ID, owner, settings).build())
                // Any schedule result other than success is reported to the user as a finished
                // check with a retry hint.
                if (result != JobScheduler.RESULT_SUCCESS) ReleaseCheckFeedback.finished(
                    owner, "Android could not schedule this library check. Try again.",
                )
            } catch (_: Exception) {
                requestedOwner?.let { owner ->
                    if (ReleaseAlertOwner.current(app) == owner) ReleaseCheckFeedback.finished(
                        owner, "Could not request the library check. Try again.",
                    ) else ReleaseCheckFeedback.clearOwner(owner)
                }
            }
        }
    }

    /** Settles the feedback of a check that stopped before it finished. */
    internal fun interrupted(context: Context, owner: String?, retry: Boolean) {
        // Without an owner there is no feedback to settle.
        owner ?: return
        val app = context.applicationContext
        scope.launch {
            when {
                // If the owner has changed since the check started, its feedback is cleared rather
                // than reported.
                ReleaseAlertOwner.current(app) != owner ->
                    ReleaseCheckFeedback.clearOwner(owner)
                retry -> ReleaseCheckFeedback.finished(
                    owner,
                    "Library check was interrupted. Android will retry while background refresh is enabled.",
                )
                else -> ReleaseCheckFeedback.finished(
                    owner, "Library check stopped because background refresh is off.",
                )
            }
        }
    }

    /**
     * Runs synchronously without the mutex, and drops the retained feedback owner.
     */
    fun cancel(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        scheduler.cancel(PERIODIC_JOB_ID)
        scheduler.cancel(CHECK_NOW_JOB_ID)
        ReleaseCheckFeedback.retainOwner(null)
        ReleaseAlertNotifier(context).cancelAll()
    }

    /**
     * Both job IDs are built here: persisted across reboots, with a 30-minute exponential backoff,
     * the owner stored in extras, and the same network rule that reconcileNow compares against.
     */
    private fun builder(
        context: Context, id: Int, owner: String?, settings: ReleaseAlertSettings,
    ) = JobInfo.Builder(id, ComponentName(context, ReleaseAlertJobService::class.java))
        .setPersisted(true)
        .setRequiredNetworkType(if (settings.wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
        .setBackoffCriteria(30L * 60L * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setExtras(PersistableBundle().apply { putString(EXTRA_OWNER, owner) })
}
