package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeLibraryEntry
import com.evtalio.reader.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun Presentation.AnimeHeavenScreen(
    snapshot: AccountSessionSnapshot,
    eligible: () -> Boolean = { true },
    requestedTitleId: String? = null,
    initialContinueRequest: AnimeContinueRequest? = null,
    savedEntries: (List<AnimeLibraryEntry>) -> Unit = {},
    onOpenLibraryEpisode: (String, String, Long) -> Unit = { _, _, _ -> },
    onOpenNestedProvider: (String, String, String?, Long) -> Unit = { _, _, _, _ -> },
) {
    // State keyed by user id and session generation resets when either changes.
    var catalog by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenCatalog?>(null) }
    var selectedTitle by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenTitle?>(null) }
    var selectedStream by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<AnimeHeavenStream?>(null) }
    var resumeEpisodeId by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    var resumePositionMs by remember(snapshot.user.id, snapshot.generation) { mutableLongStateOf(initialContinueRequest?.positionMs ?: 0L) }
    var commandFeedback by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    // These are not keyed, so they survive a change of account or session generation.
    var foreground by remember { mutableStateOf(true) }
    var generation by remember { mutableLongStateOf(0L) }
    var saveGeneration by remember { mutableLongStateOf(0L) }
    var loading by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf(false) }
    var requestStatus by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf<String?>(null) }
    var requestJob by remember(snapshot.user.id, snapshot.generation) { mutableStateOf<Job?>(null) }
    var refreshingLibrary by rememberSaveable(snapshot.user.id, snapshot.generation) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Lets running coroutines read the latest eligible lambda rather than the one captured at
    // launch.
    val current by rememberUpdatedState(eligible)

    // Reloads the saved library entry of the selected title when the screen is idle.
    fun refreshLibrary() {
        val title = selectedTitle
        if (
            title == null ||
            refreshingLibrary ||
            loading ||
            !foreground ||
            selectedStream != null ||
            !current() ||
            !snapshot.isCurrent()
        ) return
        refreshingLibrary = true
        val ticket = saveGeneration
        scope.launch {
            try {
                val refreshed = AnimeLibraryClient().state(snapshot, title.item.id, "animeheaven")
                // Drop the result if the account changed, the screen went to the background, a
                // save bumped saveGeneration, or another title was selected while the request ran.
                if (current() && snapshot.isCurrent() && foreground && saveGeneration == ticket && selectedTitle?.item?.id == title.item.id) {
                    val local = selectedTitle?.library
                    // A newer or equal server revision replaces the local entry, and a null result
                    // clears it; an older revision is ignored so a stale read cannot undo a local
                    // change.
                    if (refreshed == null || local == null || refreshed.revision >= local.revision) {
                        selectedTitle = selectedTitle?.copy(library = refreshed)
                        // A pending continue request owns the resume point, so the library must
                        // not overwrite it.
                        if (initialContinueRequest == null) {
                            resumeEpisodeId = refreshed?.lastEpisodeId
                            resumePositionMs = refreshed?.positionMs ?: 0L
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation still stops the coroutine instead of being swallowed as
                // a failed refresh.
                throw error
            } catch (_: Exception) {
                // A failed refresh keeps the current library entry.
            } finally {
                // Cleared on every exit, including failure and cancellation, so later refreshes
                // are not blocked.
                refreshingLibrary = false
            }
        }
    }

    fun openTitle(id: String, validateCatalogItem: Boolean) {
        if (AnimeHeavenPolicy.titleId(id) == null) return
        if (validateCatalogItem) {
            // With validation on, no loaded catalog means the id cannot be checked, so nothing
            // opens.
            val items = catalog?.items ?: return
            if (items.none { it.id == id }) return
        }
        request(AnimeHeavenOperation.EPISODES) { ticket ->
            val title = AnimeHeavenPolicy.title(
                ApiClient().call(
                    snapshot.endpoint,
                    "/anime/animeheaven/titles/$id",
                    accessToken = snapshot.token,
                    maxBytes = 524288,
                    expectJson = true,
                ),
                snapshot.user.id,
                id,
            )
            if (eligible(ticket)) {
                selectedTitle = title
                // A resume point already set by a continue request for this title is kept;
                // otherwise the library entry supplies it.
                if (initialContinueRequest?.titleId != id || resumeEpisodeId == null) {
                    resumeEpisodeId = title.library?.lastEpisodeId
                    resumePositionMs = title.library?.positionMs ?: 0L
                }
                // A saved episode missing from the list is cleared rather than left pointing at
                // nothing.
                if (resumeEpisodeId != null && title.episodes.none { it.id == resumeEpisodeId }) {
                    commandFeedback = "Your saved episode is no longer listed. Choose an available episode."
                    resumeEpisodeId = null
                    resumePositionMs = 0L
                }
            }
        }
    }

}
