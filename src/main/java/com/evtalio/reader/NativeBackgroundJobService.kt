package com.evtalio.reader

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

// Runs job bodies off the main thread. Each running job is tracked by its id and its
// Running instance so that onStopJob and onDestroy can cancel it.
abstract class NativeBackgroundJobService : JobService() {
    /**
     * One entry per job id. remove(id, work) elsewhere keeps a newer run for the same id.
     */
    private val running = ConcurrentHashMap<Int, Running>()
    private val destroyed = AtomicBoolean(false)
    private val completion = Handler(Looper.getMainLooper())
    /**
     * At most two job bodies run at once; later submissions queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(
        2,
        ThreadFactory { runnable ->
            Thread(runnable, "EvtaLio-background-job").apply { isDaemon = true }
        }
    )

    final override fun onStartJob(params: JobParameters): Boolean {
        if (destroyed.get() || !canStart(params)) return false
        val work = Running(params)
        // A restart with the same job id replaces and stops the earlier run.
        val previous = running.put(params.jobId, work)
        previous?.let(::stop)
        return try {
            val future = executor.submit { execute(work) }
            work.future.set(future)
            // The job may have been stopped before the future was published; cancel it here then.
            if (work.stopped.get()) future.cancel(true)
            true
        } catch (_: RuntimeException) {
            running.remove(params.jobId, work)
            stop(work)
            false
        }
    }

    private fun execute(work: Running) {
        // Passed to jobFinished as the reschedule flag.
        var reschedule = true
        try {
            if (!work.stopped.get() && !destroyed.get()) {
                reschedule = runBlocking {
                    // runBlocking always supplies a Job, so this is never null.
                    val bodyJob = coroutineContext[Job]!!
                    // Lets stop() cancel the body from another thread.
                    val cancelBody = Runnable {
                        bodyJob.cancel(CancellationException("Android stopped this background job."))
                    }
                    work.cancelCoroutine.set(cancelBody)
                    if (work.stopped.get() || destroyed.get()) cancelBody.run()
                    // A zero or negative override would time out at once, so clamp it to 1 ms.
                    val timeout = runTimeoutMillis.coerceAtLeast(1)
                    withTimeoutOrNull(timeout) { perform(work.params) } ?: true
                }
            }
        } catch (_: InterruptedException) {
            // Preserve the interrupt status.
            Thread.currentThread().interrupt()
        } catch (_: CancellationException) {
            // Cancelled by stop(); onStopJob has already reported the outcome.
        } catch (_: Exception) {
            // Unexpected failure: ask for a reschedule.
            reschedule = true
        } finally {
            work.cancelCoroutine.set(null)
            // onStopJob already returned the outcome of a stopped run, so jobFinished is skipped.
            if (!work.stopped.get() && !destroyed.get()) {
                completion.post {
                    if (!destroyed.get() &&
                        !work.stopped.get() &&
                        running.remove(work.params.jobId, work)
                    ) {
                        runCatching { jobFinished(work.params, reschedule) }
                    }
                }
            }
        }
    }

    private fun stop(work: Running) {
        work.stopped.set(true)
        // getAndSet(null) makes each cancel action run at most once, even if stop is called twice.
        work.cancelCoroutine.getAndSet(null)?.run()
        work.future.getAndSet(null)?.cancel(true)
    }

    final override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.let(::stop)
        // If the retry hook throws, the job is rescheduled.
        return runCatching { shouldRetryOnStop(params) }.getOrDefault(true)
    }

    final override fun onDestroy() {
        // This is set first so finishing workers skip posting. Posts already queued are removed
        // below.
        destroyed.set(true)
        running.values.forEach(::stop)
        running.clear()
        executor.shutdownNow()
        completion.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    protected open fun canStart(params: JobParameters): Boolean = true

    // Upper bound for perform(); running out of time counts as a reschedule request.
    protected open val runTimeoutMillis: Long
        get() = 480_000

    // Runs on a worker thread; the result is passed to jobFinished as the reschedule flag.
    protected abstract suspend fun perform(params: JobParameters): Boolean

    // By default a stopped job is rescheduled.
    protected open fun shouldRetryOnStop(params: JobParameters): Boolean = true

    private class Running(val params: JobParameters) {
        val stopped = AtomicBoolean(false)
        val future = AtomicReference<Future<*>>()
        val cancelCoroutine = AtomicReference<Runnable>()
    }
}
