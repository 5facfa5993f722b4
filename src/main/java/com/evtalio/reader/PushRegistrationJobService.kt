/*
 * Reconciles push registration in the background, then cancels the periodic job once nothing needs
 * it; a stopped job is retried only while registration is still needed.
 */
package com.evtalio.reader

import android.app.job.JobParameters
import android.app.job.JobScheduler

internal class PushRegistrationJobService : NativeBackgroundJobService() {
    override suspend fun perform(params: JobParameters): Boolean {
        val result = PushRegistrationManager.reconcile(applicationContext)
        if (!PushRegistrationScheduler.needed(applicationContext)) {
            applicationContext.getSystemService(JobScheduler::class.java)!!
                .cancel(PushRegistrationScheduler.PERIODIC_ID)
        }
        return result
    }

    override fun shouldRetryOnStop(params: JobParameters): Boolean {
        return PushRegistrationScheduler.needed(applicationContext)
    }
}
