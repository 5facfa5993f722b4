package com.evtalio.reader.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenItem
import com.evtalio.reader.AnimeHeavenTitle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimeHeavenCatalogContent(
    query: String,
    catalog: AnimeHeavenCatalog?,
    title: AnimeHeavenTitle?,
    loading: Boolean,
    resolving: String?,
    feedback: String,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onTitle: (AnimeHeavenItem) -> Unit,
    onPlay: (AnimeHeavenEpisode) -> Unit,
    onBack: () -> Unit,
    saving: Boolean = false,
    onSave: () -> Unit = {},
    resumeEpisodeId: String? = null,
    resumePositionMs: Long = 0L,
    providerLabel: String = "AnimeHeaven",
    onShelf: (String) -> Unit = {},
    onWatched: (AnimeHeavenEpisode, Boolean) -> Unit = { _, _ -> },
    onReport: () -> Unit = {},
) {
    val keyboard = LocalFocusManager.current
    // These three are keyed on the title id, so filter text, sort and expanded seasons reset
    // whenever a different title opens. The first two survive configuration changes;
    // expandedSeasons does not.
    var episodeQuery by rememberSaveable(title?.item?.id) { mutableStateOf("") }
    var episodeSort by rememberSaveable(title?.item?.id) { mutableStateOf("all") }
    val expandedSeasons = remember(title?.item?.id) { mutableStateMapOf<String, Boolean>() }
    // Recomputed only when the title, filter text or sort changes. groupBy keeps seasons in the
    // order their first episode appears, and keeps episode order within each season.
    val episodes = remember(title, episodeQuery, episodeSort) {
        val source = title?.episodes.orEmpty().asSequence()
            .filter { AnimeExperiencePolicy.matches(it.label, episodeQuery) }
            .filter {
                // Any value other than "all" or "watched" keeps only unwatched episodes, which is
                // how the "unwatched" chip works.
                when (episodeSort) {
                    "all" -> true
                    "watched" -> it.id in (title?.library?.watchedEpisodeIds.orEmpty())
                    else -> it.id !in (title?.library?.watchedEpisodeIds.orEmpty())
                }
            }
            .toList()
        source.groupBy { AnimeExperiencePolicy.season(it.label) }
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    // The back target depends on the screen: the source list when no title is
                    // open, search results when one is.
                    Text(if (title == null) "‹ Sources" else "‹ Results", fontSize = 12.sp)
                }
                Text(
                    providerLabel,
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (title == null) {
                OutlinedTextField(
                    query,
                    onQuery,
                    Modifier.fillMaxWidth(),
                    label = { Text("Search $providerLabel", fontSize = 13.sp) },
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard.clearFocus()
                        onSearch()
                    }),
                    singleLine = true,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Titles and episodes inside EvtaLio",
                        Modifier.weight(1f),
                        color = Muted,
                        fontSize = 11.sp,
                    )
                    Button(onClick = { keyboard.clearFocus(); onSearch() }, enabled = !loading) { Text("Search") }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title.item.title,
                        Modifier.weight(1f),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 25.sp,
                    )
                    OutlinedButton(onClick = onSave, enabled = !saving) {
                        // The saving state takes priority over the saved mark.
                        Text(
                            if (saving) "Saving…" else if (title.library?.bookmarked == true) "Saved ✓" else "Save",
                            fontSize = 12.sp,
                        )
                    }
                }
                // Shows the total episode count, regardless of the current filter or sort.
                Text(
                    "${title.episodes.size} episodes · $providerLabel · Streaming only",
                    color = Muted,
                    fontSize = 11.sp,
                )
                // The shelf menu only appears when the title has a library entry. It is disabled
                // while a save is in progress.
                title.library?.let { entry ->
                    AnimeShelfMenu(entry.shelf, !saving, onShelf)
                }
                OutlinedTextField(
                    episodeQuery,
                    { episodeQuery = it.take(100) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Filter episodes") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    listOf("all" to "All", "unwatched" to "Unwatched", "watched" to "Watched").forEach { (value, label) ->
                        FilterChip(episodeSort == value, { episodeSort = value }, label = { Text(label, fontSize = 11.sp) })
                    }
                }
            }
            // Blank feedback hides both the message and the Report button.
            if (feedback.isNotBlank()) {
                Text(feedback, color = Orange, fontSize = 12.sp, lineHeight = 18.sp)
                TextButton(onClick = onReport) { Text("Report") }
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Orange)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (val current = title) {
                // Item ids are used as lazy list keys and must be unique within the catalog.
                null -> items((catalog?.items ?: null).orEmpty(), key = { it.id }) { item ->
                    AnimeTitleCard(item) { onTitle(item) }
                }
                else -> if (current.episodes.isEmpty()) items(1) {
                    EmptyPanel("No episodes were found for this title.")
                } else {
                    // Looked up in the full episode list, not the filtered one, so the resume card
                    // stays visible while a filter or sort hides that episode. It is skipped if
                    // the id is not found.
                    val continueEpisode = resumeEpisodeId?.let { target -> current.episodes.firstOrNull { it.id == target } }
                    continueEpisode?.let { episode ->
                        item {
                            AnimeExperienceCard(
                                "Continue Watching",
                                "${AnimeExperiencePolicy.season(episode.label)} · ${formatAnimeDuration(resumePositionMs)}",
                                "Resume Episode",
                            ) {
                                onPlay(episode)
                            }
                        }
                    }
                    episodes.forEach { (season, seasonEpisodes) ->
                        item(key = "season-$season") {
                            // A season with no entry in the map counts as expanded, so every
                            // season starts open.
                            AnimeSeasonHeader(season, seasonEpisodes.size, expandedSeasons[season] != false) {
                                // Toggles the season: a missing or true entry becomes false
                                // (collapsed), and false becomes true.
                                expandedSeasons[season] = expandedSeasons[season] == false
                            }
                        }
                        item(key = "season-$season-batch") {
                            AnimeBatchHistoryCard(seasonEpisodes, current.library?.watchedEpisodeIds.orEmpty(), onWatched)
                        }
                        if (expandedSeasons[season] != false) {
                            items(seasonEpisodes, key = { it.id }) { episode ->
                                AnimeEpisodeCard(
                                    episode,
                                    loading,
                                    onPlay,
                                    onWatchedChanged = onWatched,
                                    inLibrary = current.library != null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
