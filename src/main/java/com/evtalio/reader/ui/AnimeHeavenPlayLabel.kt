/*
 * Builds row content for a play control; the label reads "Opening…" only for the episode whose id
 * equals resolvingEpisodeId, and "Play" otherwise.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evtalio.reader.AnimeHeavenEpisode

internal fun AnimeHeavenPlayLabel(
    resolvingEpisodeId: String?,
    episode: AnimeHeavenEpisode,
): @Composable RowScope.() -> Unit = {
    Text(
        if (resolvingEpisodeId == episode.id) "Opening…" else "Play",
        fontSize = 12.sp,
    )
}
