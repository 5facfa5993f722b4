/*
 * Reloads the additional anime library when a flow sends a (user id, endpoint) pair. Pairs that do
 * not match this session are dropped. For a matching pair, emit checks every 50 ms until neither
 * refreshing nor saving is set, then passes all held state holders to
 * refreshAdditionalAnimeLibrary. Because emit suspends while it waits, the collection takes the
 * next pair only after that call returns.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeContinueRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the library when a (user id, endpoint) signal for the current session arrives,
 * waiting until no refresh or save is running.
 */
internal class AdditionalAnimeSessionCollector(
    private val session: AccountSessionSnapshot,
    private val refreshing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val title: MutableState<AdditionalAnimeTitle>,
    private val resolved: MutableState<AdditionalAnimeStream>,
    private val foreground: MutableState<Boolean>,
    private val current: State<() -> Boolean>,
    private val saveGeneration: MutableLongState,
    private val providerId: String,
    private val initialRequest: AnimeContinueRequest,
    private val resumeEpisode: MutableState<String>,
    private val resumePosition: MutableLongState,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (userId, endpoint) = value
        // Both parts must match. A signal for another user, or for the same user on another
        // endpoint, returns at once without waiting.
        if (userId != session.user.id || endpoint != session.endpoint) return
        // Nothing in this method clears either flag, so the loop ends only when other code clears
        // both.
        while (refreshing.value || saving.value) {
            delay(50)
        }
        refreshAdditionalAnimeLibrary(
            session,
            scope,
            title,
            refreshing,
            saving,
            resolved,
            foreground,
            current,
            saveGeneration,
            providerId,
            initialRequest,
            resumeEpisode,
            resumePosition,
        )
    }
}
