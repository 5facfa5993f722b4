package com.evtalio.reader

/**
 * Anime library record: shelf, bookmark, resume position and watch history.
 *
 * [watchedEpisodeIds] holds the ids of the episodes the user has watched.
 */
data class AnimeLibraryEntry(
    val titleId: String,
    val title: String,
    val sourceUrl: String,
    val bookmarked: Boolean,
    val lastEpisodeId: String?,
    val lastEpisodeLabel: String?,
    val positionMs: Long,
    val durationMs: Long,
    val watchedAt: Long?,
    val updatedAt: Long,
    val revision: Int,
    val providerId: String = "animeheaven",
    val provider: String = "AnimeHeaven",
    val shelf: String = "plan_to_watch",
    val watchedEpisodeIds: Set<String> = emptySet()
) {
    /**
     * Prefixing the provider keeps equal title ids from different providers apart.
     */
    val key: String get() = "$providerId:$titleId"
    /**
     * History needs both a last episode and a watch time; either one null means no history.
     */
    val hasHistory: Boolean get() = lastEpisodeId != null && watchedAt != null
    val positionLabel: String get() = AnimeLibraryPolicy.clock(positionMs)
}
