/*
 * Keeps the periodic and one-off account sync jobs in step with whether a session is saved. With
 * no session, both jobs are cancelled; otherwise each is scheduled only if it is not already
 * pending.
 */
package com.evtalio.reader

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object AccountSyncScheduler {
    const val PERIODIC_ID = 48231
    const val PENDING_ID = 48232

    fun reconcile(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (SecureSession(context).load() == null) {
            scheduler.cancel(PERIODIC_ID); scheduler.cancel(PENDING_ID); return
        }
        // Returning here keeps an already pending periodic job instead of replacing it with a
        // fresh schedule.
        if (scheduler.getPendingJob(PERIODIC_ID) != null) return
        scheduler.schedule(JobInfo.Builder(PERIODIC_ID, ComponentName(context, AccountSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
            .setPeriodic(900_000)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
    }

    fun request(context: Context) {
        // Reconcile runs first, so a missing session also cancels any leftover jobs before the
        // one-off job is considered.
        reconcile(context)
        if (SecureSession(context).load() == null) return
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (scheduler.getPendingJob(PENDING_ID) != null) return
        // The one-off job waits at least 2 seconds, and failed runs back off exponentially from 30
        // seconds.
        scheduler.schedule(JobInfo.Builder(PENDING_ID, ComponentName(context, AccountSyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
            .setMinimumLatency(2_000).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
    }
}
