/*
 * Holds what is needed to resume an anime: title, optional episode, playback position in
 * milliseconds, and provider.
 */
package com.evtalio.reader

data class AnimeContinueRequest(
    val titleId: String,
    val episodeId: String?,
    val positionMs: Long = 0L,
    val providerId: String = "animeheaven",
)
