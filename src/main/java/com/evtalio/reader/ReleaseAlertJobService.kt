/*
 * Runs a release check as a background job for the owner named in the job's extras. perform stops
 * early if that owner is no longer current; otherwise it reports the start and runs the checker.
 * The checker gets an owner provider that yields null once the owner changes, and the result is
 * reported only if the owner still matches. After failures or a stop, the autoRefresh preference
 * decides whether to run again.
 */
package com.evtalio.reader

import android.app.job.JobParameters
import java.util.concurrent.CancellationException

class ReleaseAlertJobService : NativeBackgroundJobService() {
    override fun canStart(params: JobParameters) =
        !params.extras.getString("release.owner").isNullOrBlank()

    override suspend fun perform(params: JobParameters): Boolean {
        val owner = params.extras.getString("release.owner") ?: return false
        // A job queued for an earlier owner clears that owner's feedback and returns false.
        if (owner != ReleaseAlertOwner.current(applicationContext)) {
            ReleaseCheckFeedback.clearOwner(owner)
            return false
        }
        ReleaseCheckFeedback.started(owner)
        return try {
            val result = com.evtalio.reader.ReleaseAlertChecker(applicationContext).run(
                ownerProvider = { ReleaseAlertOwner.current(applicationContext)?.takeIf { it == owner } },
            )
            // Both the live owner and the result's owner must match, so an owner switch mid-run
            // clears the feedback instead of reporting it.
            if (ReleaseAlertOwner.current(applicationContext) == owner && result.owner == owner) {
                ReleaseCheckFeedback.finished(owner, result.reason)
            } else {
                ReleaseCheckFeedback.clearOwner(owner)
            }
            result.moreRemaining
        } catch (error: CancellationException) {
            ReleaseAlertScheduler.interrupted(
                applicationContext,
                owner,
                ReleaseAlertPreferences(this).read().autoRefresh,
            )
            throw error
        } catch (error: Exception) {
            // Other failures are swallowed, and autoRefresh picks both the message and the return
            // value.
            val wantsMore = ReleaseAlertPreferences(this).read().autoRefresh
            if (ReleaseAlertOwner.current(applicationContext) == owner) {
                ReleaseCheckFeedback.finished(
                    owner,
                    if (wantsMore) {
                        "Library check could not finish. Android will retry while background refresh is enabled."
                    } else {
                        "Library check stopped because background refresh is off."
                    },
                )
            } else {
                ReleaseCheckFeedback.clearOwner(owner)
            }
            wantsMore
        }
    }

    /**
     * The owner extra may be null here and is passed on as is.
     */
    override fun shouldRetryOnStop(params: JobParameters): Boolean {
        val wantsMore = ReleaseAlertPreferences(this).read().autoRefresh
        ReleaseAlertScheduler.interrupted(
            applicationContext,
            params.extras.getString("release.owner"),
            wantsMore,
        )
        return wantsMore
    }
}
