/*
 * Collects user and endpoint pairs and refreshes the anime library only for the account session it
 * was built with. A pair that does not match the session snapshot is dropped. A matching pair
 * first waits until the shared refreshing and saving flags are both clear. Then it passes every
 * piece of shared screen state to refreshLibrary, which reads and updates it.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class AnimeHeavenScreenCollector(
    private val session: AccountSessionSnapshot,
    private val refreshingLibrary: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val title: MutableState<AnimeHeavenTitle>,
    private val foreground: MutableState<Boolean>,
    private val resolved: MutableState<AnimeHeavenStream?>,
    private val current: State<() -> Boolean>,
    private val saveGeneration: MutableLongState,
    private val initialRequest: AnimeContinueRequest,
    private val resumeEpisodeId: MutableState<String?>,
    private val resumePositionMs: MutableLongState
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (userId, endpoint) = value
        // Both the user id and the endpoint must match. A pair for the same user on another server
        // is also ignored.
        if (userId != session.user.id || endpoint != session.endpoint) {
            return
        }
        // Wait until no refresh or save is running before refreshing again
        while (refreshingLibrary.value || saving.value) {
            // This suspends instead of blocking the thread. Because emit does not return until
            // both flags clear, this collector handles no further pair until then.
            delay(50)
        }
        // Both flags were false at the last check, so this refresh starts while no other refresh
        // or save is running.
        refreshLibrary(
            session,
            scope,
            title,
            refreshingLibrary,
            saving,
            foreground,
            resolved,
            current,
            saveGeneration,
            initialRequest,
            resumeEpisodeId,
            resumePositionMs
        )
    }
}
