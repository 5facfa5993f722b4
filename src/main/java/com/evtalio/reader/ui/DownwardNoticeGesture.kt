package com.evtalio.reader.ui

import kotlin.ranges.coerceAtLeast

/** Accumulates downward travel; [finish] reports whether it reached the threshold. */
internal class DownwardNoticeGesture(private val threshold: Float) {
    private var distance = 0f

    /** Returns the accumulated distance, never below zero. */
    fun drag(amount: Float): Float {
        // Non-finite amounts are ignored, and upward drags cannot push the distance below zero.
        if (amount.isFinite()) distance = (distance + amount).coerceAtLeast(0f)
        return distance
    }

    fun finish(): Boolean {
        val reached = distance >= threshold
        // The reset happens whether or not the threshold was reached, so each gesture starts
        // fresh.
        cancel()
        return reached
    }

    fun cancel() { distance = 0f }
}
