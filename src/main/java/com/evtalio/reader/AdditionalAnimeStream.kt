/*
 * Carries one resolved episode stream: playback URL and MIME type, subtitle tracks, library entry,
 * a progress token with its expiry, and the resume position.
 */
package com.evtalio.reader

data class AdditionalAnimeStream(
  val ownerId: String,
  val providerId: String,
  val titleId: String,
  val episodeId: String,
  val title: String,
  val episodeLabel: String,
  val sourceUrl: String,
  val resolvedAt: Long,
  val url: String,
  val mime: String,
  val subtitles: List<AdditionalAnimeSubtitle>,
  val library: AnimeLibraryEntry,
  val progressToken: String,
  val progressExpiresAt: Long,
  val resumePositionMs: Long,
  val subtitleMode: String = "softsub",
  val nativePlayback: AdditionalAnimeNativePlayback? = null,
)
