package com.evtalio.reader.ui

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * Fires once per gesture when the upward overflow exceeds the threshold while
 * the drag is mostly vertical. A reversal, an ineligible or a non-user scroll
 * resets the gathered overflow.
 */
internal class ForwardChapterGesture(private val thresholdPx: Float) {
    private var active = false
    private var blocked = false
    private var fired = false
    private var vertical = 0f
    private var horizontal = 0f
    private var overflow = 0f

    fun begin() {
        active = true
        blocked = false
        fired = false
        vertical = 0f
        horizontal = 0f
        overflow = 0f
    }

    fun move(dx: Float, dy: Float, pressedPointers: Int) {
        if (!active) return
        // A second pointer blocks firing for the rest of the gesture. Only begin clears it.
        if (pressedPointers > 1) blocked = true
        vertical += dy
        horizontal += abs(dx)
        if (dy > 0f) overflow = 0f
    }

    fun offerOverflow(deltaY: Float, eligible: Boolean, userInput: Boolean): Boolean {
        if (!active || blocked || fired || !deltaY.isFinite()) return false
        if (!eligible || !userInput || deltaY >= 0f) {
            // A zero delta from eligible user input keeps the gathered overflow. Only positive
            // deltas reset it.
            if (!eligible || !userInput || deltaY > 0f) overflow = 0f
            return false
        }
        overflow -= deltaY
        // The floor of 1px stops a zero threshold firing at once. Upward travel must exceed 1.2
        // times the sideways travel: 130 up against 100 sideways fires, 110 does not.
        if (overflow < thresholdPx.coerceAtLeast(1f) || -vertical <= horizontal * 1.2f) return false
        fired = true
        return true
    }

    fun end() {
        active = false
        overflow = 0f
    }
}
