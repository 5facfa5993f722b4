/*
 * Each call to load joins or creates a lazily started async task for its key under one lock, then
 * waits for it outside the lock. In finally, it unregisters under the lock, and the map entry is
 * dropped when the caller count reaches zero.
 */
package com.evtalio.reader.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Shares one in-flight load per key among concurrent callers. The load is
 * cancelled once the last waiting caller leaves before it has completed.
 */
class SharedCoverLoads<K, V>(
    private val scope: CoroutineScope,
) {
    private val gate = Any()
    private val flights = HashMap<K, Flight<V>>()

    suspend fun load(key: K, loader: suspend () -> V): V {
        val flight = synchronized(gate) {
            val existing = flights[key]
            val next = existing ?: Flight(
                scope.async(start = CoroutineStart.LAZY) {
                    loader()
                },
            )
            if (existing == null) flights[key] = next
            next.callers++
            next
        }
        try {
            // start() has no effect once the task is running, so every caller may call it; the
            // first call launches the loader in scope.
            flight.task.start()
            return flight.task.await()
        } finally {
            synchronized(gate) {
                flight.callers--
                if (flight.callers == 0 && flights[key] === flight) {
                    flights.remove(key)
                    // A finished task is left alone. An unfinished one with no waiters is
                    // cancelled, so if the only caller is cancelled, the loader stops.
                    if (!flight.task.isCompleted) flight.task.cancel()
                }
            }
        }
    }

    fun size(): Int = synchronized(gate) { flights.size }

    private class Flight<V>(val task: Deferred<V>, var callers: Int = 0)
}
