package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenItem
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryPolicy

private fun episodeQuery(state: MutableState<String>): String = state.value

private fun selection(state: MutableState<String>): String = state.value

private fun selectOption(s: String, state: MutableState<String>) {
	setSelection(state, s)
}

// Body of the catalog list: the opened title with its saved place, description and
// collapsible seasons, or the search results when no title is open.
private fun LazyListScope.animeHeavenCatalogItems(
	title: AnimeHeavenTitle?,
	catalog: AnimeHeavenCatalog?,
	seasons: Map<String, List<AnimeHeavenEpisode>>,
	loading: Boolean,
	onOpen: (AnimeHeavenItem) -> Unit,
	savedEpisodeId: String?,
	savedPosition: Long,
	onPlay: (AnimeHeavenEpisode) -> Unit,
	collapsed: SnapshotStateMap<String, Boolean>,
	query: MutableState<String>,
	onEpisodeAction: (AnimeHeavenTitle, AnimeHeavenEpisode) -> Unit,
	restricted: Boolean,
	playingEpisodeId: String?,
) {
	if (title != null) {
		// A null or unknown saved id finds no episode, and no resume card is shown.
		val savedEpisode = title.episodes.firstOrNull { it.id == savedEpisodeId }
		if (savedEpisode != null) {
			item {
				Surface(shape = RoundedCornerShape(12.dp), color = Panel) {
					Column(
						modifier = Modifier.fillMaxWidth().padding(14.dp),
						verticalArrangement = Arrangement.spacedBy(8.dp)
					) {
						Text("Continue " + savedEpisode.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
						Text(
							"Saved place \u00b7 " + AnimeLibraryPolicy.clock(savedPosition),
							color = Muted,
							fontSize = 12.sp
						)
						Button(onClick = { onPlay(savedEpisode) }, enabled = !loading) {
							Text("Resume")
						}
					}
				}
			}
		}
		if (title.item.description.isNotBlank()) {
			item {
				Text(title.item.description, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
			}
		}
		if (title.episodes.isEmpty()) {
			item {
				Text("No episodes yet.", color = Muted, fontSize = 14.sp)
			}
		}
		// Episodes exist but none reached the season map, so the search filtered them all out;
		// this and the empty-title message never both show.
		if (seasons.isEmpty() && title.episodes.isNotEmpty()) {
			item {
				Text("No episodes match this search.", color = Muted, fontSize = 14.sp)
			}
		}
		for ((season, episodes) in seasons) {
			// The "season:" prefix keeps header keys apart from episode keys, which are raw ids in
			// the same lazy list, so a season named like an episode id cannot collide.
			item(key = "season:$season") {
				TextButton(
					onClick = { collapsed[season] = !(collapsed[season] ?: false) },
					modifier = Modifier.fillMaxWidth()
				) {
					Text(
						(if (collapsed[season] == true) "\u25b8" else "\u25be") + " " + season + " \u00b7 " + episodes.size + " episodes",
						fontSize = 14.sp
					)
				}
			}
			// A collapsed season stays hidden unless a search is active.
			if (collapsed[season] == true && episodeQuery(query).isBlank()) {
				continue
			}
			// Lazy list keys must be unique across the whole list, so an episode id appearing in
			// two seasons would throw.
			items(episodes, key = { it.id }) { episode ->
				EpisodeRow(episode, title, onEpisodeAction, restricted, onPlay, loading, playingEpisodeId)
			}
		}
	} else {
		item {
			Text("Catalog", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
		}
		// A null catalog and an empty one both show the placeholder, worded by whether loading is
		// still running.
		if (catalog?.items.isNullOrEmpty()) {
			item {
				Text(
					if (loading) "Loading titles\u2026" else "No titles to show. Search another name or try again.",
					color = Muted,
					fontSize = 14.sp
				)
			}
		}
		val results = catalog?.items ?: emptyList()
		items(results, key = { it.id }) { result ->
			CatalogRow(result, loading, onOpen)
		}
	}
	// The trailing spacer is added in both branches.
	item {
		Spacer(Modifier.height(24.dp))
	}
}
