/*
 * Decides whether push registration work is needed and keeps two JobScheduler jobs in step with
 * that answer: a one-off job and a persisted 12-hour periodic job, both running
 * PushRegistrationJobService.
 */
package com.evtalio.reader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

internal object PushRegistrationScheduler {
    const val PENDING_ID = 48_241
    const val PERIODIC_ID = 48_242

    fun needed(context: Context): Boolean {
        val store = PushRegistrationStore(context)
        val signedIn = context.getSharedPreferences("private-session", Context.MODE_PRIVATE)
            .contains("value")
        val optedIn = ReleaseAlertPreferences(context).read().pushEnabled
        // Work is needed while the user is signed in and opted in, or while the store still
        // records a started SDK, a binding or a pending reset.
        return (optedIn && signedIn) || store.sdkStarted || store.hasBinding || store.resetRequired
    }

    fun request(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // When nothing is needed, both jobs are cancelled, so a later call schedules them afresh.
        if (!needed(context)) {
            scheduler.cancel(PENDING_ID)
            scheduler.cancel(PERIODIC_ID)
            return
        }
        // Scheduling only when no job is pending stops repeated calls from replacing a queued job,
        // since schedule with the same id replaces it.
        if (scheduler.getPendingJob(PENDING_ID) == null) {
            scheduler.schedule(
                JobInfo.Builder(
                    PENDING_ID,
                    ComponentName(context, PushRegistrationJobService::class.java)
                )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
        }
        if (scheduler.getPendingJob(PERIODIC_ID) == null) {
            scheduler.schedule(
                JobInfo.Builder(
                    PERIODIC_ID,
                    ComponentName(context, PushRegistrationJobService::class.java)
                )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(12L * 60L * 60L * 1_000L)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
        }
    }
}
