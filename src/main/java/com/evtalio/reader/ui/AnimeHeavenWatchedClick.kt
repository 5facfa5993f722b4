/*
 * Builds a click handler that reports the episode with the opposite of its current watched state.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeHeavenEpisode

internal class AnimeHeavenWatchedClick(
    private val onWatched: Function2<AnimeHeavenEpisode, Boolean, Unit>,
    private val episode: AnimeHeavenEpisode,
    private val watched: Boolean,
) : () -> Unit {
    override fun invoke() = onWatched(episode, !watched)
}
