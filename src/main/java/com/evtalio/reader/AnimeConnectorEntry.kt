/*
 * One parsed connector row: a provider's title plus statuses for its details, subtitles and
 * playback phases.
 */
package com.evtalio.reader

internal data class AnimeConnectorEntry(
    val providerId: String,
    val provider: String,
    val titleId: String,
    val title: String,
    val details: AnimeConnectorPhase,
    val subtitles: AnimeConnectorPhase,
    val playback: AnimeConnectorPhase
)
