package com.evtalio.reader.ui

import kotlin.ranges.coerceAtLeast

/**
 * Decides whether an intentional top pull is firmly vertical. Keep the constant
 * above 1: a perfectly diagonal horizontal page swipe should not expose chapter
 * navigation.
 */
internal class PreviousChapterGesture(thresholdPx: Float) {
    /**
     * A non-finite threshold never fires; smaller values are raised to 1 px.
     */
    private val threshold = thresholdPx.takeIf { it.isFinite() }
        ?.coerceAtLeast(1f) ?: Float.POSITIVE_INFINITY
    private var active = false
    private var blocked = false
    private var fired = false
    private var overflow = 0f
    private var vertical = 0f
    private var horizontal = 0f

    fun begin(startedAtTop: Boolean) {
        active = true
        blocked = !startedAtTop
        fired = false
        overflow = 0f
        vertical = 0f
        horizontal = 0f
    }

    fun move(dx: Float, dy: Float, pressedPointers: Int) {
        if (!active) return
        // Multi-touch or non-finite deltas block the gesture until the next begin().
        if (!dx.isFinite() || !dy.isFinite() || pressedPointers > 1) {
            blocked = true
            return
        }
        vertical += dy
        horizontal += kotlin.math.abs(dx)
        // Two large events are enough to make these Float accumulators non-finite.
        if (!vertical.isFinite() || !horizontal.isFinite()) blocked = true
        // Reclaiming the page cancels only the currently reached top boundary. A
        // later fresh top overscroll can still begin another deliberate gesture.
        if (dy < 0f) overflow = 0f
    }

    fun offerOverflow(deltaY: Float, eligible: Boolean, userInput: Boolean): Boolean {
        if (!deltaY.isFinite()) {
            blocked = true
            return false
        }
        if (!active || blocked || fired) return false
        if (!eligible || !userInput || deltaY <= 0f) {
            // A zero delta keeps the accumulated overflow; any other non-qualifying offer discards
            // it.
            if (!eligible || !userInput || deltaY < 0f) overflow = 0f
            return false
        }
        overflow += deltaY
        if (!overflow.isFinite()) {
            blocked = true
            return false
        }
        // Vertical travel must exceed 1.2 times horizontal: 100 px down with 90 px sideways does
        // not fire, since 100 is not above 108.
        if (overflow < threshold || vertical <= horizontal * 1.2f) return false
        // Fires at most once per begin().
        fired = true
        return true
    }

    fun end() {
        active = false
        overflow = 0f
    }
}
