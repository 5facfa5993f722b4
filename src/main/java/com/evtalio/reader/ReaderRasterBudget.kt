package com.evtalio.reader

import java.util.concurrent.atomic.AtomicBoolean

/** Tracks retained raster bytes against a fixed maximum. */
internal class ReaderRasterBudget(val maximumBytes: Long) {
    init {
        require(maximumBytes > 0L)
    }

    private val gate = Any()
    private var retained = 0L
    val usedBytes: Long get() = synchronized(gate) { retained }

    /** Returns its bytes to the owner on the first close; later closes do nothing. */
    class Lease internal constructor(private val owner: ReaderRasterBudget, val bytes: Long) : AutoCloseable {
        private val released = AtomicBoolean(false)
        /**
         * compareAndSet returns the bytes only once, even under concurrent closes.
         */
        override fun close() { if (released.compareAndSet(false, true)) owner.release(bytes) }
    }

    /** Returns null for non-positive sizes or when the bytes would exceed maximumBytes. */
    fun tryAcquire(bytes: Long): Lease? = synchronized(gate) {
        // Comparing against maximumBytes - bytes avoids overflow in retained + bytes. With maximum
        // 100, retained 60 and bytes 50, 60 > 50 refuses the lease.
        if (bytes <= 0L || bytes > maximumBytes || retained > maximumBytes - bytes) null
        else { retained += bytes; Lease(this, bytes) }
    }

    private fun release(bytes: Long) = synchronized(gate) {
        retained -= bytes
        check(retained >= 0L)
    }
}
