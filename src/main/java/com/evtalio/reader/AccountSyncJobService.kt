/*
 * Runs one account sync pass for the saved session, then flushes support reports and cleans
 * downloads only while that session is still current.
 */
package com.evtalio.reader

import android.app.job.JobParameters
import java.util.concurrent.CancellationException

class AccountSyncJobService : NativeBackgroundJobService() { override suspend fun perform(params: JobParameters): Boolean {
    val snapshot = AccountSessionSnapshot.capture(applicationContext) ?: return false
    // Cancellation is rethrown so the job stops; any other sync error is kept so the later steps
    // still run.
    var failure: Exception? = null; val result = try {
        LibrarySyncEngine(applicationContext).sync(snapshot.user.id)
    } catch (error: CancellationException) { throw error } catch (error: Exception) { failure = error; null }
    if (snapshot.isCurrent()) SupportReportClient(applicationContext).flush(snapshot.endpoint, snapshot.user, snapshot.token) { snapshot.isCurrent() }
    if (snapshot.isCurrent()) DownloadMaintenance.cleanup(applicationContext, snapshot.user.id)
    // True when sync failed or left items pending: pending 3 gives true, and pending 0 with no
    // failure gives false.
    return failure != null || (result?.pending ?: 0) > 0
} }
