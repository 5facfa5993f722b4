// Stand-in for the phone's system services (not the app's code), for the start command's host (Phone.kt): Android's
// activity manager starts each service the app starts (Robolectric only records the calls) and stops it when the app
// or the service stops it; its job scheduler runs JobScheduler's jobs: a one-shot job once its delay has passed, any
// pending job (the periodic ones too) when asked, with the job's JobService built and bound as Android does.
package com.evtalio.stubs

import android.app.Application
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.os.SystemClock
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowService

internal class PhoneSystem(private val app: Application) {
    private class Started(val controller: ServiceController<out Service>, var startId: Int)
    private class Running(val info: JobInfo, val controller: ServiceController<out JobService>)

    private val services = mutableMapOf<String, Started>()
    private var startIds = 0
    private val running = mutableListOf<Running>()
    /** When each pending job (as scheduled: a new JobInfo) was first seen or last rescheduled, on the phone's clock. */
    private val since = mutableMapOf<JobInfo, Long>()
    private val scheduler get() = app.getSystemService(JobScheduler::class.java)!!

    /** One tick of the system: services started and stopped, finished jobs unbound, and with [runDue] due jobs run. */
    fun step(runDue: Boolean) {
        services()
        finishedJobs()
        val now = SystemClock.elapsedRealtime()
        val pending = scheduler.allPendingJobs
        since.keys.retainAll(pending.toSet())
        pending.forEach { since.getOrPut(it) { now } }
        if (runDue) pending.filter { !it.isPeriodic && now - since.getValue(it) >= it.minLatencyMillis }.forEach(::run)
    }

    private fun services() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component?.className)?.controller?.destroy() }
        services.entries.removeIf { (_, started) -> stoppedBySelf(started).also { if (it) started.controller.destroy() } }
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            val started = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Started(Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create(), 0)
            }
            started.startId = ++startIds
            started.controller.withIntent(intent).startCommand(0, started.startId)
        }
    }

    /** stopSelf() stops the service; stopSelf(id) / stopSelfResult(id) only when no later start has come since. */
    private fun stoppedBySelf(started: Started): Boolean {
        val shadow = shadowOf(started.controller.get())
        if (!shadow.isStoppedBySelf) return false
        val id = maxOf(shadow.stopSelfId, shadow.stopSelfResultId)
        if (id == 0 || id >= started.startId) return true
        listOf("selfStopped" to false, "stopSelfId" to 0, "stopSelfResultId" to 0).forEach { (field, value) ->
            ShadowService::class.java.getDeclaredField(field).apply { isAccessible = true }.set(shadow, value)
        }
        return false
    }

    private fun finishedJobs() {
        running.removeIf { job ->
            val shadow = shadowOf(job.controller.get())
            if (!shadow.isJobFinished) return@removeIf false
            finish(job.info, shadow.isRescheduleNeeded)
            job.controller.destroy()
            true
        }
    }

    /** A finished one-shot job leaves the schedule unless it asks to be rescheduled (then after its backoff). */
    private fun finish(info: JobInfo, reschedule: Boolean) {
        if (scheduler.getPendingJob(info.id) !== info) return
        if (reschedule) since[info] = SystemClock.elapsedRealtime() + info.initialBackoffMillis
        else if (!info.isPeriodic) scheduler.cancel(info.id)
    }

    /** Pending jobs, one line each. */
    fun jobs(): List<String> {
        val now = SystemClock.elapsedRealtime()
        return scheduler.allPendingJobs.sortedBy { it.id }.map { info ->
            val service = info.service.className.substringAfterLast('.')
            val whenDue = if (info.isPeriodic) "every ${info.intervalMillis / 60_000} min"
            else "one-shot, due in ${((since[info] ?: now) + info.minLatencyMillis - now).coerceAtLeast(0) / 1000} s"
            val state = if (running.any { it.info === info }) " (running)" else ""
            "${info.id} $service: $whenDue$state"
        }
    }

    /** Runs the pending job [id] now, as the system would when its time and constraints come. */
    fun runJob(id: Int) = run(scheduler.getPendingJob(id) ?: error("No pending job $id."))

    private fun run(info: JobInfo) {
        if (running.any { it.info === info }) return
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create()
        val params = JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null)
        running += Running(info, controller)
        if (!controller.get().onStartJob(params)) {
            running.removeIf { it.controller === controller }
            finish(info, false)
            controller.destroy()
        }
    }
}
