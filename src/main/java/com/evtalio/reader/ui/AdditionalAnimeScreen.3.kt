package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeLibraryClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save and organize actions: they write a change to the anime library, then update the selected
// title and the feedback text only while the screen and the account session are still current.
private fun save(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AdditionalAnimeTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    generationState: MutableLongState,
    providerId: String,
    feedbackState: MutableState<String>,
) {
    val title = titleState.value ?: return
    // Only one library write runs at a time. Taps made while one is pending are ignored.
    if (savingState.value || !currentState.value() || !snapshot.isCurrent()) return
    // A title with no library entry counts as unbookmarked, so the first save bookmarks it.
    val bookmarked = !(title.library?.bookmarked ?: false)
    savingState.value = true
    // The generation rises once when the request starts and again in finally, whatever the
    // outcome. For example, 4 becomes 5 here and 6 when the request ends.
    val mutationGeneration = generationState.longValue + 1L
    generationState.longValue = mutationGeneration
    scope.launch {
        try {
            val library = AnimeLibraryClient().bookmark(snapshot, title.item.id, bookmarked, providerId)
            // The result is dropped if the screen, the session or the selected title changed while
            // the request ran.
            if (currentState.value() && snapshot.isCurrent() && titleState.value?.item?.id == title.item.id) {
                titleState.value = titleState.value?.copy(library = library)
                feedbackState.value = if (bookmarked) "Title saved to Anime library." else "Title removed from saved anime. Watch history is kept."
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still ends the job instead of being shown as a
            // failed save.
            throw error
        } catch (error: Exception) {
            if (currentState.value() && snapshot.isCurrent()) feedbackState.value = AdditionalAnimePolicy.failure("Save title", error)
        } finally {
            // Cleared even for stale or cancelled requests, so later actions are not blocked.
            savingState.value = false
            generationState.longValue += 1L
        }
    }
}

private fun organize(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AdditionalAnimeTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    feedbackState: MutableState<String>,
    status: String? = null,
    progress: AnimeHeavenEpisode? = null,
    completed: Boolean? = null,
) {
    val title = titleState.value ?: return
    // Organizing needs an existing library entry. Unsaved titles are ignored.
    val current = title.library ?: return
    if (savingState.value || !currentState.value() || !snapshot.isCurrent()) return
    savingState.value = true
    scope.launch {
        try {
            val library = AnimeLibraryClient().organize(
                snapshot,
                current,
                status,
                progress?.id,
                completed,
            )
            if (currentState.value() && snapshot.isCurrent() && titleState.value?.item?.id == title.item.id) {
                titleState.value = titleState.value?.copy(library = library)
                feedbackState.value = "Saved to your account. Continue position kept."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (currentState.value() && snapshot.isCurrent()) {
                feedbackState.value = "Could not save this change. Refresh the title and try again."
            }
        } finally {
            savingState.value = false
        }
    }
}
