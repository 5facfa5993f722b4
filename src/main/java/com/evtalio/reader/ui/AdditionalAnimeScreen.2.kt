package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeLibraryClient
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun AdditionalAnimeScreen(
    session: AccountSessionSnapshot, providerId: String, initialRequest: AnimeContinueRequest? = null
) {
    val client = remember { AdditionalAnimeClient() }
    val scope = rememberCoroutineScope()
    val current by rememberCurrentOnRelease()
    var catalog by remember { mutableStateOf<AdditionalAnimeCatalog?>(null) }
    var title by remember { mutableStateOf<AdditionalAnimeTitle?>(null) }
    var stream by remember { mutableStateOf<AdditionalAnimeStream?>(null) }
    var resumeEpisodeId by remember { mutableStateOf<String?>(null) }
    var resumePositionMs by remember { mutableLongStateOf(0L) }
    var foreground by remember { mutableStateOf(false) }
    var saveGeneration by remember { mutableLongStateOf(0L) }
    var feedback by remember { mutableStateOf("") }
    var opening by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    fun openTitle(id: String, useCachedItem: Boolean) {
        if (AdditionalAnimePolicy.titleId(providerId, id) == null) return
        // Only open titles that are still listed in the loaded catalog.
        if (useCachedItem && catalog?.items?.any { it.id == id } != true) return
        request("Episode list") {
            val loadedTitle = client.title(session, providerId, id)
            if (!eligible(it)) return@request
            title = loadedTitle
            // Keep a resume point already taken from the continue request for this title;
            // otherwise use the library's.
            if (initialRequest?.titleId != id || resumeEpisodeId == null) {
                resumeEpisodeId = loadedTitle.library?.lastEpisodeId
                resumePositionMs = loadedTitle.library?.positionMs ?: 0L
            }
            // A saved episode missing from the list is cleared rather than resumed.
            if (resumeEpisodeId != null && loadedTitle.episodes.none { it.id == resumeEpisodeId }) {
                resumeEpisodeId = null; resumePositionMs = 0L
                feedback = "Your saved episode is no longer listed. Choose an available episode."
            }
        }
    }

    fun refreshLibrary() {
        val activeTitle = title ?: return
        // One refresh at a time, and never while opening or playing, in the background or on a
        // stale session.
        if (refreshing || opening || stream != null || !foreground || !current() || !session.isCurrent) return
        refreshing = true
        // Snapshot the save counter so a save started during the fetch makes this result stale and
        // it gets dropped.
        val refreshGeneration = saveGeneration
        scope.launch {
            try {
                val freshState = AnimeLibraryClient().state(
                    session,
                    activeTitle.item.id,
                    providerId
                )
                // Re-check everything after the suspension: the screen, session, foreground state
                // or shown title may have changed while fetching.
                if (
                    current() && session.isCurrent && foreground && saveGeneration == refreshGeneration && title?.item?.id == activeTitle.item.id
                ) {
                    val shownLibrary = title?.library
                    // Ignore library state older than the one already shown.
                    if (freshState == null || shownLibrary == null || freshState.revision >= shownLibrary.revision) {
                        title = title?.copy(library = freshState)
                        // A continue request owns the resume point, so refreshed library state
                        // only moves it when the screen opened without one.
                        if (initialRequest == null) {
                            resumeEpisodeId = freshState?.lastEpisodeId; resumePositionMs = freshState?.positionMs ?: 0L
                        }
                    }
                }
            } catch (exception: Exception) {
                // Cancellation must propagate; any other failure just keeps the state already
                // shown.
                if (exception is CancellationException) throw exception
            } finally {
                // Always cleared, so a failed refresh never blocks later ones.
                refreshing = false
            }
        }
    }

}
