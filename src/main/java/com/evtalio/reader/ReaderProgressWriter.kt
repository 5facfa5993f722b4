/*
 * Runs saves one at a time on a single coroutine that drains a conflated channel, so only the
 * newest unsent value waits while one persist runs. Each submit takes a fresh sequence number, and
 * invalidate() and close() advance it. The worker, persist and onFailure each check isCurrent, so
 * superseded work is skipped or can stop early.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Thread-safe writes with a generation fence. Newer submissions and invalidate() invalidate older I/O. */
internal class ReaderProgressWriter<T>(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onFailure: (T, Exception, () -> Boolean) -> Unit = { _, _, _ -> },
    private val persist: suspend (T, () -> Boolean) -> Unit,
) : AutoCloseable {
    private data class Work<T>(val sequence: Long, val value: T)

    private val sequence = AtomicLong()
    private val closed = AtomicBoolean(false)
    // Conflated, so a new submit replaces any value the worker has not yet taken.
    private val pending = Channel<Work<T>>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    init {
        scope.launch {
            for (work in pending) {
                if (isCurrent(work)) {
                    // The lambda lets persist check mid-write whether a newer submit, invalidate
                    // or close has superseded it.
                    try { persist(work.value) { isCurrent(work) } }
                    catch (cancelled: CancellationException) { throw cancelled }
                    catch (failure: Exception) { if (isCurrent(work)) onFailure(work.value, failure) { isCurrent(work) } }
                }
            }
        }
    }

    private fun isCurrent(work: Work<T>) = !closed.get() && sequence.get() == work.sequence

    fun submit(value: T): Boolean {
        if (closed.get()) return false
        // The sequence is bumped before sending: submits 1 then 2 make work 1 stale even if the
        // worker already holds it.
        return pending.trySend(Work(sequence.incrementAndGet(), value)).isSuccess
    }

    fun invalidate() {
        sequence.incrementAndGet()
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            invalidate()
            pending.cancel()
            scope.cancel()
        }
    }
}
