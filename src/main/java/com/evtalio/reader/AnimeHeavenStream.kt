/*
 * Carries one resolved episode stream for an owner, with source, resolve time, optional library
 * entry, progress token and resume position.
 */
package com.evtalio.reader

/**
 * When streams isn't passed, it holds a single entry built from url and mime.
 */
data class AnimeHeavenStream(
    val ownerId: String,
    val titleId: String,
    val episodeId: String,
    val title: String,
    val episodeLabel: String,
    val sourceUrl: String,
    val resolvedAt: Long,
    val url: String,
    val mime: String,
    val streams: List<AnimeHeavenMedia> = listOf(AnimeHeavenMedia(url, mime)),
    val library: AnimeLibraryEntry? = null,
    val progressToken: String? = null,
    val progressExpiresAt: Long? = null,
    val resumePositionMs: Long = 0L
)
