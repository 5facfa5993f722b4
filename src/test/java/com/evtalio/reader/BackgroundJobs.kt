package com.evtalio.reader

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs background work the way Android would, for the tests of the job services. */
internal object BackgroundJobs {
    fun scheduler(context: Context): JobScheduler = context.getSystemService(JobScheduler::class.java)!!

    /** Starts the pending job [id] in a new [service] as JobScheduler does; returns the reschedule flag it reports. */
    fun run(context: Context, service: Class<out JobService>, id: Int): Boolean {
        val info = scheduler(context).getPendingJob(id) ?: error("Job $id is not scheduled.")
        val job = Robolectric.setupService(service)
        val params = JobParameters(null, null, id, info.extras, null, null, 0, false, false, false, null, null, null)
        assertTrue(job.onStartJob(params))
        await { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    fun await(seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for background work." }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
