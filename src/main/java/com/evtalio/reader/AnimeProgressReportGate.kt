/*
 * Hands out sequence numbers 1, 2, 3 and so on until retired, which is permanent; after that,
 * nextSequence returns null.
 */
package com.evtalio.reader

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class AnimeProgressReportGate {
    private val sequence = AtomicInteger()
    private val retired = AtomicBoolean()
    fun active(): Boolean = !retired.get()

    fun nextSequence(): Int? {
        while (active()) {
            val observed = sequence.get()
            // At Int.MAX_VALUE the gate retires instead of incrementing, so numbers never wrap
            // negative.
            if (observed == Int.MAX_VALUE) return retired.set(true).let { null }
            // A failed compareAndSet means another thread advanced the counter first, so the loop
            // retries.
            if (sequence.compareAndSet(observed, observed + 1)) return observed + 1
        }
        return null
    }

    fun acknowledge(acknowledgement: AnimeProgressAcknowledgement) {
        if (acknowledgement.stale) retired.set(true)
    }
}
