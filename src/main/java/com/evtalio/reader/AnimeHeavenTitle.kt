/*
 * Pairs one owner's item with its episodes and optional library entry.
 */
package com.evtalio.reader

data class AnimeHeavenTitle(
    val ownerId: String,
    val item: AnimeHeavenItem,
    val episodes: List<AnimeHeavenEpisode>,
    val library: AnimeLibraryEntry? = null
)
