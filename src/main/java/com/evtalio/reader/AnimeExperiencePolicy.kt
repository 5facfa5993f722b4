/*
 * Pure helpers for anime screens: ordered shelf keys with display labels, season headings,
 * next-episode lookup and search matching.
 */
package com.evtalio.reader

object AnimeExperiencePolicy {
    /**
     * A linked map keeps insertion order, so shelves show in the order declared.
     */
    val shelves = linkedMapOf(
        "watching" to "Watching",
        "plan_to_watch" to "Plan to watch",
        "on_hold" to "On hold",
        "completed" to "Completed",
    )

    fun season(label: String): String {
        // Uses the first whole-word, case-insensitive match, so "Part 2 Season 12" gives "Season
        // 12", while "Seasons 2" or no number gives "Episodes".
        val number = Regex("(?i)\\bseason\\s+(\\d{1,3})\\b").find(label)
        return number?.groupValues?.get(1)?.let { "Season $it" } ?: "Episodes"
    }

    /**
     * Returns null when the id is absent or names the last episode.
     */
    fun next(episodes: List<AnimeHeavenEpisode>, id: String): AnimeHeavenEpisode? =
        episodes.indexOfFirst { it.id == id }
            .takeIf { it >= 0 }
            ?.let { episodes.getOrNull(it + 1) }

    /**
     * A blank query trims to empty and so matches every label.
     */
    fun matches(label: String, query: String): Boolean =
        label.contains(query.trim(), ignoreCase = true)
}
