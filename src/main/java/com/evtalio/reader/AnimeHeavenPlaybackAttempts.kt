/*
 * Tracks which playback attempt is current and moves on only when a media error is reported for
 * that attempt while its owner is still current.
 */
package com.evtalio.reader

/** Bounded failover across a fixed number of playback attempts. */
class AnimeHeavenPlaybackAttempts(
    private val count: Int,
) {
    var index: Int = 0
        private set
    private var stopped = false

    init {
        // Throws IllegalArgumentException unless count is between 1 and 8.
        require(count in 1..8)
    }

    /**
     * A report from an earlier attempt, a replaced owner or a stopped tracker does not count.
     */
    fun current(attempt: Int, ownerCurrent: Boolean): Boolean =
        !stopped && ownerCurrent && attempt == index

    fun mediaError(attempt: Int, ownerCurrent: Boolean): AnimeHeavenAttemptResult {
        if (!current(attempt, ownerCurrent)) return AnimeHeavenAttemptResult.IGNORED
        // With count 3, errors at index 0 and 1 advance to 2, and an error at 2 exhausts and
        // stops, so later reports are IGNORED.
        return if (index + 1 < count) {
            index += 1
            AnimeHeavenAttemptResult.ADVANCED
        } else {
            stopped = true
            AnimeHeavenAttemptResult.EXHAUSTED
        }
    }

    fun stop() {
        stopped = true
    }
}
