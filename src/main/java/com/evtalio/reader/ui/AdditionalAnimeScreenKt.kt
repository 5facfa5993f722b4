package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// A result for the given ticket may only be applied while the screen is current, in the
// foreground and no newer request has been started.
private fun eligible(
    snapshot: AccountSessionSnapshot,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    value: Long,
): Boolean = active.value() && snapshot.isCurrent() && foreground.value && generation.longValue == value


// Invalidates the running request and clears its transient state.
private fun cancel(generation: MutableLongState, job: MutableState<Job?>, loading: MutableState<Boolean>, resolving: MutableState<String?>, activeStream: MutableState<AdditionalAnimeStream?>) {
    // Bumping the generation makes any in-flight result ineligible and stops its finally block
    // from resetting state that this function already cleared.
    generation.longValue += 1L
    job.value?.cancel()
    job.value = null
    loading.value = false
    resolving.value = null
    activeStream.value = null
}


private fun request(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    feedback: MutableState<String?>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
    operation: String,
    block: suspend (Long) -> Unit,
) {
    // Claim the busy latch synchronously before launching work to reject overlapping requests.
    if (loading.value || !active.value() || !snapshot.isCurrent() || !foreground.value) return
    generation.longValue += 1L
    // The ticket pins this request's generation, for example 4 becomes 5, and every later write is
    // checked against it.
    val ticket = generation.longValue
    loading.value = true
    feedback.value = ""
    job.value = scope.launch {
        try {
            block(ticket)
        } catch (throwable: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of being reported as a failure.
            throw throwable
        } catch (throwable: Exception) {
            // A failure from a superseded or backgrounded request is dropped silently.
            if (eligible(snapshot, active, foreground, generation, ticket)) {
                feedback.value = AdditionalAnimePolicy.failure(operation, throwable)
            }
        } finally {
            // Only the request still holding the latest generation releases the shared latch,
            // since a newer request or a cancel already owns these fields.
            if (generation.longValue == ticket) {
                loading.value = false
                resolving.value = null
                job.value = null
            }
        }
    }
}


private fun search(
    client: AdditionalAnimeClient,
    snapshot: AccountSessionSnapshot,
    providerId: String,
    query: MutableState<String>,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    catalog: MutableState<AdditionalAnimeCatalog>,
    inspected: MutableState<AdditionalAnimeTitle?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    feedback: MutableState<String?>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
) = request(snapshot, scope, loading, active, foreground, generation, feedback, resolving, job, "Search") { ticket ->
    val result = client.catalog(snapshot, providerId, query.value)
    // A stale catalog result is discarded rather than overwriting a newer one.
    if (eligible(snapshot, active, foreground, generation, ticket)) {
        catalog.value = result
        inspected.value = null
    }
}
