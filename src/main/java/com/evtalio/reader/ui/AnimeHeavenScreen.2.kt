package com.evtalio.reader.ui

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenFailurePolicy
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.ApiClient
import com.evtalio.reader.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

private fun query(state: MutableState<String>): String = state.value
private fun catalog(state: MutableState<AnimeHeavenCatalog?>): AnimeHeavenCatalog? = state.value
private fun title(state: MutableState<AnimeHeavenTitle?>): AnimeHeavenTitle? = state.value
private fun stream(state: MutableState<AnimeHeavenStream?>): AnimeHeavenStream? = state.value
private fun loading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun resolving(state: MutableState<String?>): String? = state.value
private fun feedback(state: MutableState<String?>): String? = state.value
private fun currentGeneration(state: MutableLongState): Long = state.longValue
internal fun currentJob(state: MutableState<Job?>): Job? = state.value
private fun foreground(state: MutableState<Boolean>): Boolean = state.value
private fun setForeground(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun detailOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDetailOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun autoPlay(state: MutableState<Boolean>): Boolean = state.value
private fun setAutoPlay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sequence(state: MutableLongState): Long = state.longValue
internal fun bookmarked(state: MutableState<Boolean>): Boolean = state.value
private fun setBookmarked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingUrl(state: MutableState<String?>): String? = state.value
private fun revision(state: MutableLongState): Long = state.longValue
/**
 * True only if the screen is still current, the session snapshot still valid, the app in the
 * foreground, and no newer request or cancel has bumped the generation since `expected` was taken.
 */
private fun eligible(snapshot: AccountSessionSnapshot, currentState: State<() -> Boolean>, foregroundState: MutableState<Boolean>, generationState: MutableLongState, expected: Long): Boolean = currentPredicate(currentState)() && snapshot.isCurrent() && foreground(foregroundState) && currentGeneration(generationState) == expected
private fun cancel(
    generationState: MutableLongState,
    jobState: MutableState<Job?>,
    loadingState: MutableState<Boolean>,
    resolvingState: MutableState<String?>,
    streamState: MutableState<AnimeHeavenStream?>,
) {
    // Bumping the generation first makes any job still finishing fail its generation check, so it
    // writes no results and skips its finally cleanup.
    setGeneration(generationState, currentGeneration(generationState) + 1L)
    currentJob(jobState)?.cancel()
    setJob(jobState, null)
    setLoading(loadingState, false)
    setResolving(resolvingState, null)
    setStream(streamState, null)
}
private fun request(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    feedbackState: MutableState<String?>,
    snapshot: AccountSessionSnapshot,
    resolvingState: MutableState<String?>,
    jobState: MutableState<Job?>,
    operation: AnimeHeavenOperation,
    block: suspend (Long) -> Unit,
) {
    // A request made while another is loading, or while the screen is not current or not in the
    // foreground, is dropped rather than queued.
    if (loading(loadingState) || !currentPredicate(currentState)() || !foreground(foregroundState)) return
    setGeneration(generationState, currentGeneration(generationState) + 1L)
    val expected = currentGeneration(generationState)
    setLoading(loadingState, true)
    // Clears any earlier message before the new attempt.
    setFeedback(feedbackState, "")
    val launched = scope.launch {
        try {
            block(expected)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled and never shows up as
            // failure feedback.
            throw cancelled
        } catch (error: Exception) {
            if (eligible(snapshot, currentState, foregroundState, generationState, expected)) {
                setFeedback(
                    feedbackState,
                    AnimeHeavenFailurePolicy.message(
                        operation,
                        code = (error as? ApiException)?.code,
                        errorCode = (error as? ApiException)?.response?.optString("code"),
                        invalid = error is IllegalArgumentException || error is IllegalStateException || error is JSONException,
                    ),
                )
            }
        } finally {
            // Only the newest request may reset the shared flags; a stale job leaves them to the
            // request that replaced it.
            if (currentGeneration(generationState) == expected) {
                setLoading(loadingState, false)
                setResolving(resolvingState, null)
                setJob(jobState, null)
            }
        }
    }
    setJob(jobState, launched)
}
private fun search(
    queryState: MutableState<String>,
    snapshot: AccountSessionSnapshot,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    catalogState: MutableState<AnimeHeavenCatalog?>,
    titleState: MutableState<AnimeHeavenTitle?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    feedbackState: MutableState<String?>,
    resolvingState: MutableState<String?>,
    jobState: MutableState<Job?>,
) {
    // The normalized query is capped at 100 characters before it is URL-encoded.
    val value = AnimeCatalogPolicy.query(query(queryState)).take(100)
    request(scope, loadingState, currentState, foregroundState, generationState, feedbackState, snapshot, resolvingState, jobState, AnimeHeavenOperation.SEARCH) { expected ->
        val response: JSONObject = ApiClient().call(snapshot.endpoint, "/anime/animeheaven/search?q=${Uri.encode(value)}", token = snapshot.token, maxBytes = 524288, expectJson = true)
        val parsed = AnimeHeavenPolicy.catalog(response, snapshot.user.id)
        // Parsing runs before this check, so a malformed response still reaches the catch block
        // and shows feedback while the request is current.
        if (eligible(snapshot, currentState, foregroundState, generationState, expected)) {
            setCatalog(catalogState, parsed)
            // A new result list drops the previously selected title.
            setTitle(titleState, null)
        }
    }
}
