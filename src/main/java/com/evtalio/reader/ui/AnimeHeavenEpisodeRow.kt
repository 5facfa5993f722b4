/*
 * Draws one episode entry: a row with the episode label and a play button, and, for titles that
 * carry library data, a toggle below it that marks the episode watched or unwatched. Every value
 * comes in through the constructor, and taps are only reported back through onPlay and onWatched.
 * The caller must therefore pass updated title data for the watched label to change.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenTitle

private class AnimeHeavenEpisodeRow(
    val title: AnimeHeavenTitle,
    val episode: AnimeHeavenEpisode,
    val onWatched: (AnimeHeavenEpisode, Boolean) -> Unit,
    val saving: Boolean,
    val onPlay: (AnimeHeavenEpisode) -> Unit,
    val loading: Boolean,
    val resolvingEpisodeId: String,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label the leftover width, so the button stays at the end of
                // the row.
                Text(episode.label, Modifier.weight(1f), fontSize = 14.sp)
                // loading disables only play, and saving disables only the watched toggle.
                Button(onClick = { onPlay(episode) }, enabled = !loading) {
                    // The label function returns a composable that is called with the button's
                    // RowScope receiver.
                    AnimeHeavenPlayLabel(resolvingEpisodeId, episode)(this)
                }
            }
            // The watched toggle is only offered for titles that are in the library
            title.library?.let { library ->
                val watched = library.watchedEpisodeIds.contains(episode.id)
                // Passes the state to set: the flipped watched flag.
                TextButton(onClick = { onWatched(episode, !watched) }, enabled = !saving, contentPadding = PaddingValues(0.dp)) {
                    AnimeHeavenWatchedLabel(watched)
                }
            }
        }
    }
}
