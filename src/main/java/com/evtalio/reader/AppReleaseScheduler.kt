/*
 * Keeps one persisted periodic JobScheduler job in step with the current account session.
 * reconcile starts reconcileNow on a background scope. Under a mutex, reconcileNow cancels the job
 * when there is no session or usable endpoint. It leaves alone a pending job whose extras and
 * interval already match, and otherwise schedules a replacement carrying the endpoint and hashed
 * owner.
 */
package com.evtalio.reader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppReleaseScheduler {
    const val EXTRA_ENDPOINT = "app-release.endpoint"
    const val EXTRA_OWNER = "app-release.owner"
    /**
     * A fixed ID, so cancel, getPendingJob and schedule all address the same single job.
     */
    const val PERIODIC_JOB_ID = 1297351425
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes reconciliations so one call's read, compare and schedule steps cannot interleave
     * with another's.
     */
    private val scheduling = Mutex()

    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        // Fire-and-forget: any exception is discarded and the caller gets no outcome.
        scope.launch { runCatching { reconcileNow(appContext) } }
    }

    suspend fun reconcileNow(context: Context) = withContext<Unit>(Dispatchers.IO) {
        scheduling.withLock {
            val scheduler = context.getSystemService(JobScheduler::class.java)!!
            val session = AccountSessionSnapshot.capture(context)
            val endpoint = session?.let { AppReleasePolicy.endpoint(it.endpoint) }
            // No session, or an endpoint that AppReleasePolicy maps to null, means no periodic job
            // should exist.
            if (session == null || endpoint == null) {
                scheduler.cancel(PERIODIC_JOB_ID)
                return@withLock
            }
            val owner = ownerKey(session.user.id)
            val existing = scheduler.getPendingJob(PERIODIC_JOB_ID)
            val current = existing?.extras?.getString(EXTRA_ENDPOINT) == endpoint &&
                existing.extras.getString(EXTRA_OWNER) == owner && existing.intervalMillis == AppReleasePolicy.CHECK_INTERVAL_MS
            // If the captured session is no longer current, this call leaves the job as it is.
            if (current || !session.isCurrent()) return@withLock
            val info = JobInfo.Builder(PERIODIC_JOB_ID, ComponentName(context, AppReleaseJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(AppReleasePolicy.CHECK_INTERVAL_MS, TimeUnit.HOURS.toMillis(1))
                .setBackoffCriteria(
                    AppReleasePolicy.FAILURE_RETRY_MS,
                    JobInfo.BACKOFF_POLICY_EXPONENTIAL,
                )
                .setExtras(PersistableBundle().apply {
                    putString(EXTRA_ENDPOINT, endpoint)
                    putString(EXTRA_OWNER, owner)
                })
                .build()
            // Scheduling with the same ID replaces any pending job, overwriting an old endpoint,
            // owner or interval.
            scheduler.schedule(info)
        }
    }

    /**
     * Returns 64 lowercase hex characters from the UTF-8 bytes of the user ID, so job extras never
     * hold the raw ID.
     */
    fun ownerKey(owner: String): String = MessageDigest.getInstance("SHA-256")
        .digest(owner.toByteArray()).joinToString("") { "%02x".format(it) }
}
