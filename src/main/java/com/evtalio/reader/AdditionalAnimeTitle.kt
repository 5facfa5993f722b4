/*
 * Bundles one owner's provider title with its episodes and an optional library entry.
 */
package com.evtalio.reader

data class AdditionalAnimeTitle(
  val ownerId: String,
  val providerId: String,
  val item: AnimeHeavenItem,
  val episodes: List<AnimeHeavenEpisode>,
  val library: AnimeLibraryEntry?,
)
