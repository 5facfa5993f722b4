/*
 * Handles emitted pairs whose first element equals this screen's owner and ignores the rest, never
 * reading the second element. The loading and saving states are shared with the screen. For each
 * matching pair it waits until loading is false and saving is null, then calls refresh with every
 * piece of state it holds.
 */
package com.evtalio.reader.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AnimeLibraryScreenCollector<T>(
    private val owner: String,
    private val loading: MutableState<Boolean>,
    private val saving: MutableState<String?>,
    private val scope: CoroutineScope,
    private val foreground: MutableState<Boolean>,
    private val revision: MutableLongState,
    private val context: Context,
    private val current: State<(AccountSessionSnapshot) -> Boolean>,
    private val library: MutableState<AnimeLibrary?>,
    private val feedback: MutableState<String>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        if (value.first != owner) return
        // Wait until no load or save is running before refreshing.
        while (loading.value || saving.value != null) {
            // It polls every 50 ms. Because delay suspends and can be cancelled, cancelling the
            // collecting coroutine ends the wait.
            delay(50L)
        }
        refresh(scope, loading, saving, foreground, revision, context, owner, current, library, feedback)
    }
}
