/*
 * Runs the periodic release check as a background job. canStart accepts only the periodic job id
 * with a usable endpoint and a non-blank owner in the extras. perform compares these extras with
 * the current account session before checking, and reconciles the schedule instead if they differ.
 */
package com.evtalio.reader

import android.app.job.JobParameters

class AppReleaseJobService : NativeBackgroundJobService() {
    override fun canStart(params: JobParameters): Boolean {
        if (params.jobId != AppReleaseScheduler.PERIODIC_JOB_ID) return false
        val endpoint = params.extras.getString("app-release.endpoint").orEmpty()
        if (AppReleasePolicy.endpoint(endpoint) == null) return false
        // This owner is later compared with ownerKey of the session user's id.
        return !params.extras.getString("app-release.owner").isNullOrBlank()
    }

    override suspend fun perform(params: JobParameters): Boolean {
        val appContext = applicationContext
        val snapshot = AccountSessionSnapshot.capture(appContext)
        val endpoint = params.extras.getString("app-release.endpoint")
        val owner = params.extras.getString("app-release.owner")
        // The job belongs to a different or signed-out session: reschedule for the current one instead.
        if (
            snapshot == null ||
            AppReleasePolicy.endpoint(snapshot.endpoint) != endpoint ||
            AppReleaseScheduler.ownerKey(snapshot.user.id) != owner
        ) {
            AppReleaseScheduler.reconcileNow(appContext)
            return false
        }
        // The result is the check's failed flag, so a skipped or successful check gives false.
        return AppReleaseRuntime.check(appContext, snapshot.endpoint, snapshot.user.id).failed
    }

    /**
     * Sets the job's run limit at 20 seconds, above the client's 12-second call timeout.
     */
    override val runTimeoutMillis: Long
        get() = 20_000L
}
