package com.evtalio.reader

internal object AnimePlaybackPosition {
    // Starts from the beginning when the position is invalid or within the last second.
    fun resume(positionMs: Long, durationMs: Long): Int {
        // Durations above twelve hours also restart. For example, with 60_000 ms, positions
        // 0..58_999 resume and 59_000 restarts.
        if (durationMs !in 1..MAX_DURATION_MS || positionMs !in 0 until durationMs - 1_000) return 0
        return positionMs.coerceAtMost(durationMs).toInt()
    }

    /**
     * Returns null for invalid input. A completed sample reports the full duration whatever the
     * position.
     */
    fun sample(positionMs: Long, durationMs: Long, completed: Boolean = false): Pair<Long, Long>? {
        if (durationMs !in 1..MAX_DURATION_MS || positionMs < 0) return null
        return (if (completed) durationMs else positionMs.coerceAtMost(durationMs)) to durationMs
    }

    const val MAX_DURATION_MS = 12 * 60 * 60 * 1_000L
}
