/*
 * Wraps the play callback and one episode into a no-argument click handler.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeHeavenEpisode

internal class AnimeHeavenPlayClick(
    private val onPlay: Function1<AnimeHeavenEpisode, Unit>,
    private val episode: AnimeHeavenEpisode,
) : () -> Unit {
    override fun invoke() = onPlay(episode)
}
