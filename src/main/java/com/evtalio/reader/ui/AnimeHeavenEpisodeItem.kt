/*
 * Shows one episode of a lazy list as a rounded card. It picks the episode by index and passes the
 * title, callbacks and loading, saving and resolving state to AnimeHeavenEpisodeContent.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenTitle

@Composable
private fun LazyItemScope.AnimeHeavenEpisodeItem(
    episodes: List<AnimeHeavenEpisode>,
    index: Int,
    title: AnimeHeavenTitle,
    saving: Boolean,
    onWatched: (AnimeHeavenEpisode, Boolean) -> Unit,
    loading: Boolean,
    resolving: String,
    onPlay: (AnimeHeavenEpisode) -> Unit
) {
    // index must lie within episodes, or the list lookup throws IndexOutOfBoundsException.
    val episode = episodes[index]
    Surface(color = panel, shape = RoundedCornerShape(12.dp)) {
        AnimeHeavenEpisodeContent(title, episode, onWatched, saving, onPlay, loading, resolving)
    }
}
