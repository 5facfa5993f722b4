/*
 * Provides the panel-coloured cards that the provider catalog stacks into its list: a title
 * result, an empty message, an action card, a season header, a watched count and an episode row.
 * Each card only draws what it is given and passes taps to the caller's lambdas. The title and
 * episode cards take their labels and click handlers from the AnimeHeaven helpers and just place
 * them.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenItem

// The cards of the provider catalog (AnimeHeavenCatalogContent): a search result, an empty list, the
// continue card, a season header with its watched count, and one episode.

@Composable
internal fun AnimeTitleCard(item: AnimeHeavenItem, onClick: () -> Unit) {
    // The whole card is a full-width TextButton with 14dp padding, and its label content comes
    // from AnimeHeavenTitleLabel(item).
    Surface(shape = RoundedCornerShape(12.dp), color = panel) {
        TextButton(onClick, Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp), content = AnimeHeavenTitleLabel(item))
    }
}

@Composable
internal fun EmptyPanel(message: String) {
    // Shows the message in muted text inside the same rounded panel used by the other cards.
    Surface(shape = RoundedCornerShape(12.dp), color = panel) {
        Text(message, Modifier.fillMaxWidth().padding(16.dp), color = muted, fontSize = 14.sp)
    }
}

@Composable
internal fun AnimeExperienceCard(heading: String, detail: String, action: String, onClick: () -> Unit) {
    // The heading is followed by a muted detail line and a button labelled with action that calls
    // onClick.
    Surface(shape = RoundedCornerShape(12.dp), color = panel) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(heading, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(detail, color = muted, fontSize = 12.sp)
            Button(onClick) { Text(action) }
        }
    }
}

@Composable
internal fun AnimeSeasonHeader(season: String, count: Int, expanded: Boolean, onToggle: () -> Unit) {
    // The arrow shows the state: "▾ Season 1 · 12 episodes" when expanded and "▸ Season 1 · 12
    // episodes" when collapsed. The count comes from the caller and is not derived here.
    TextButton(onToggle, Modifier.fillMaxWidth()) {
        // weight(1f) lets the text take the row's free width inside the button.
        Text("${if (expanded) "▾" else "▸"} $season · $count episodes", Modifier.weight(1f), fontSize = 14.sp)
    }
}

/** How many of a season's episodes are marked watched. */
@Composable
internal fun AnimeBatchHistoryCard(episodes: List<AnimeHeavenEpisode>, watchedIds: Set<String>, onWatched: (AnimeHeavenEpisode, Boolean) -> Unit) {
    // Counts the episodes whose id is in watchedIds. For example, 3 matching ids in a 12-episode
    // list shows "3 of 12 watched", and an empty list shows "0 of 0 watched".
    Text("${episodes.count { it.id in watchedIds }} of ${episodes.size} watched", color = muted, fontSize = 11.sp)
}

@Composable
internal fun AnimeEpisodeCard(
    episode: AnimeHeavenEpisode,
    loading: Boolean,
    onPlay: (AnimeHeavenEpisode) -> Unit,
    onWatchedChanged: (AnimeHeavenEpisode, Boolean) -> Unit,
    inLibrary: Boolean,
    watched: Boolean = false,
) {
    // Each episode gets one panel with a label and Play button row, plus an optional watched
    // toggle underneath.
    Surface(shape = RoundedCornerShape(12.dp), color = panel) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) pushes the Play button to the end of the row.
                Text(episode.label, Modifier.weight(1f), fontSize = 14.sp)
                // The click handler is remembered by onPlay and episode, so recompositions reuse
                // it. The button is disabled while loading is true.
                Button(remember(onPlay, episode) { AnimeHeavenPlayClick(onPlay, episode) }, enabled = !loading, content = AnimeHeavenPlayLabel(null, episode))
            }
            // Marking watched is offered only for titles in the library.
            if (inLibrary) TextButton(AnimeHeavenWatchedClick(onWatchedChanged, episode, watched), contentPadding = PaddingValues(0.dp), content = AnimeHeavenWatchedLabel(watched))
        }
    }
}
