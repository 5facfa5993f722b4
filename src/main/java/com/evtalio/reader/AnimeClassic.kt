/*
 * Holds one anime classic's catalog metadata, stream details and bookmark flag, and derives
 * display labels for its kind and duration.
 */
package com.evtalio.reader

import kotlin.math.roundToInt

data class AnimeClassic(
    val id: String,
    val title: String,
    val originalTitle: String,
    val year: Int,
    val kind: String,
    val creator: String,
    val description: String,
    val sourceUrl: String,
    val thumbnailUrl: String?,
    val durationSeconds: Double,
    val rights: AnimeRights,
    val streamUrl: String,
    val streamMime: String,
    val bookmarked: Boolean
) {
    /**
     * Any kind other than historical_fragment, including unknown values, shows as Short film.
     */
    val kindLabel: String get() =
        if (kind == "historical_fragment") "Historical fragment" else "Short film"
    val durationLabel: String get() {
        // Rounding then flooring at one means 0.4 shows as 1s, and 125.6 becomes 126, shown as 2m
        // 6s.
        val total = durationSeconds.roundToInt().coerceAtLeast(1)
        val minutes = total / 60
        val seconds = total % 60
        return if (minutes == 0) "${seconds}s" else "${minutes}m ${seconds}s"
    }
}
