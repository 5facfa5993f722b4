// The second copy of AnimeHeavenScreen from the first commit (its receiver type Presentation is declared nowhere),
// kept out of the build, with animeHeavenCatalogItems, a second episode/catalog list nothing calls (AnimeHeavenCatalogContent
// draws that list). Its refreshLibrary and openTitle now stand at the top level of AnimeHeavenScreen.kt.
package com.evtalio.reader.ui
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenFailurePolicy
import com.evtalio.reader.AnimeHeavenItem
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeLibraryEntry
import com.evtalio.reader.AnimeLibraryPolicy
import com.evtalio.reader.AnimeProgressReporter
import com.evtalio.reader.ApiClient
import com.evtalio.reader.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The state below is keyed on snapshot.user.id and snapshot.generation, so a new user or a new
 * session generation starts it fresh. foreground, generation and saveGeneration use unkeyed
 * remember and carry over such a change.
 */
@Composable
internal fun Presentation.AnimeHeavenScreen(
    snapshot: AccountSessionSnapshot,
    eligible: () -> Boolean = { true },
    requestedTitleId: String? = null,
    initialContinueRequest: AnimeContinueRequest? = null,
    savedEntries: (List<AnimeLibraryEntry>) -> Unit = {},
    onOpenLibraryEpisode: (String, String, Long) -> Unit = { _, _, _ -> },
    onOpenNestedProvider: (String, String, String?, Long) -> Unit = { _, _, _, _ -> },
) {
    var catalog by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenCatalog?>(null) }
    var selectedTitle by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenTitle?>(null) }
    var selectedStream by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenStream?>(null) }
    var resumeEpisodeId by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    // The position is seeded from the continue request when one is given, else 0. A later change
    // of initialContinueRequest alone does not reseed it, since it is not among the keys.
    var resumePositionMs by remember(snapshot.user.id, snapshot.generation) { mutableLongStateOf(initialContinueRequest?.positionMs ?: 0L) }
    // The rememberSaveable values also survive configuration changes and saved-instance restore;
    // the plain remember values do not.
    var commandFeedback by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    var foreground by remember { mutableStateOf(true) }
    var generation by remember { mutableLongStateOf(0L) }
    var saveGeneration by remember { mutableLongStateOf(0L) }
    var loading by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf(false) }
    var requestStatus by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    // A Job cannot be saved, so requestJob uses plain remember under the same keys.
    var requestJob by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<Job?>(null) }
    var refreshingLibrary by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets long-running work read the newest eligible lambda without
    // restarting.
    val current by rememberUpdatedState(eligible)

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
	// With a title open, the list shows its resume card, description and seasons; otherwise it
	// shows the catalog results. Both branches end with the same bottom spacer.
	if (title != null) {
		// The resume card appears only when savedEpisodeId matches one of the title's episodes by
		// id; otherwise it is left out.
		val savedEpisode = title.episodes.firstOrNull { it.id == savedEpisodeId }
		if (savedEpisode != null) {
			item {
				Surface(shape = RoundedCornerShape(12.dp), color = Panel) {
					Column(
						modifier = Modifier.fillMaxWidth().padding(14.dp),
						verticalArrangement = Arrangement.spacedBy(8.dp)
					) {
						// The card shows the saved episode's label and savedPosition through
						// AnimeLibraryPolicy.clock. Resume passes the episode itself to onPlay,
						// not the position.
						Text("Continue " + savedEpisode.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
						Text(
							"Saved place \u00b7 " + AnimeLibraryPolicy.clock(savedPosition),
							color = Muted,
							fontSize = 12.sp
						)
						// Resume is disabled while loading is true.
						Button(onClick = { onPlay(savedEpisode) }, enabled = !loading) {
							Text("Resume")
						}
					}
				}
			}
		}
		// A blank description, including one made only of whitespace, adds no row.
		if (title.item.description.isNotBlank()) {
			item {
				Text(title.item.description, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
			}
		}
		// There are two separate empty states: the title has no episodes at all, or it has
		// episodes but seasons arrived empty, which is worded as a search with no match.
		if (title.episodes.isEmpty()) {
			item {
				Text("No episodes yet.", color = Muted, fontSize = 14.sp)
			}
		}
		if (seasons.isEmpty() && title.episodes.isNotEmpty()) {
			item {
				Text("No episodes match this search.", color = Muted, fontSize = 14.sp)
			}
		}
		for ((season, episodes) in seasons) {
			// The "season:" prefix keeps header keys apart from episode keys, which are plain
			// episode ids; keys within one lazy list must be unique.
			item(key = "season:$season") {
				// A season missing from collapsed counts as expanded, so the first tap stores
				// true. The arrow glyph follows the same collapsed == true test.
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
				// continue skips this season's episode rows, but its header, already added above,
				// still shows.
				continue
			}
			// Rows are keyed by episode id, so ids must be unique across all seasons of the title.
			items(episodes, key = { it.id }) { episode ->
				EpisodeRow(episode, title, onEpisodeAction, restricted, onPlay, loading, playingEpisodeId)
			}
		}
	} else {
		item {
			Text("Catalog", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
		}
		// isNullOrEmpty covers both a missing catalog and an empty one; the message then depends
		// on loading.
		if (catalog?.items.isNullOrEmpty()) {
			item {
				Text(
					if (loading) "Loading titles\u2026" else "No titles to show. Search another name or try again.",
					color = Muted,
					fontSize = 14.sp
				)
			}
		}
		// A null catalog yields no rows, so only the header and the message above show.
		val results = catalog?.items ?: emptyList()
		items(results, key = { it.id }) { result ->
			CatalogRow(result, loading, onOpen)
		}
	}
	item {
		Spacer(Modifier.height(24.dp))
	}
}
