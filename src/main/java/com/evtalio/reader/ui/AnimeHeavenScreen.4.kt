package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenFailurePolicy
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toggles the bookmark of the selected title. The save generation is bumped when the
// request starts and again when it ends, whatever the outcome.
private fun save(
    session: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AnimeHeavenTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    saveGenerationState: MutableLongState,
    feedbackState: MutableState<String>,
) {
    val selected = titleState.value
    // The saving flag blocks a second request while one is in flight, so only one bookmark or
    // organize call runs at a time.
    if (selected == null || savingState.value || !currentState.value() || !session.isCurrent()) return
    // Inverts the current bookmark, with no library entry counting as not bookmarked: true becomes
    // false, and false or null becomes true.
    val desired = selected.library?.bookmarked != true
    savingState.value = true
    saveGenerationState.longValue = saveGenerationState.longValue + 1L
    scope.launch {
        try {
            val entry = AnimeLibraryClient().bookmark(session, selected.item.id, desired)
            if (currentState.value() && session.isCurrent()) {
                // Only apply the result if the same title is still shown.
                if (titleState.value?.item?.id == selected.item.id) {
                    // Copies the latest state rather than selected, so changes made while the
                    // request ran are kept.
                    titleState.value = titleState.value?.copy(library = entry)
                    feedbackState.value = if (desired) {
                        "Title saved to Anime library."
                    } else {
                        "Title removed from saved anime. Watch history is kept."
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine ends as cancelled instead of being reported as
            // a failed save; the finally block still runs.
            throw e
        } catch (e: Exception) {
            if (currentState.value() && session.isCurrent()) {
                // Non-API errors pass null status and code.
                feedbackState.value = AnimeHeavenFailurePolicy.message(
                    AnimeHeavenOperation.SAVE,
                    (e as? ApiException)?.code,
                    (e as? ApiException)?.response?.optString("code"),
                )
            }
        } finally {
            // Cleared in finally so success, failure and cancellation all unlock further saves.
            savingState.value = false
            saveGenerationState.longValue = saveGenerationState.longValue + 1L
        }
    }
}

// Updates shelf, last episode or watched flag of a title that is already in the library.
private fun organize(
    session: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AnimeHeavenTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    feedbackState: MutableState<String>,
    shelf: String? = null,
    episode: AnimeHeavenEpisode? = null,
    watched: Boolean? = null,
) {
    val selected = titleState.value ?: return
    val entry = selected.library
    // Titles with no library entry are ignored.
    if (entry == null || savingState.value || !currentState.value() || !session.isCurrent()) return
    savingState.value = true
    scope.launch {
        try {
            val updated = AnimeLibraryClient().organize(session, entry, shelf, episode?.id, watched)
            if (currentState.value() && session.isCurrent()) {
                // Only apply the result if the same title is still shown.
                if (titleState.value?.item?.id == selected.item.id) {
                    titleState.value = titleState.value?.copy(library = updated)
                    feedbackState.value = "Saved to your account. Continue position kept."
                }
            }
        } catch (e: CancellationException) {
            // Same rethrow rule as in save.
            throw e
        } catch (e: Exception) {
            if (currentState.value() && session.isCurrent()) {
                feedbackState.value = "Could not save this change. Refresh the title and try again."
            }
        } finally {
            savingState.value = false
        }
    }
}
