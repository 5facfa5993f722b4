package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import kotlinx.coroutines.Job

// Small state helpers and the wrappers that pass parameters through to the screen
// and the catalog content.
internal fun currentEnabledCheck(state: State<() -> Boolean>): () -> Boolean = state.value

internal fun MutableState<String>.setQueryText(value: String) {
    this.value = value
}

internal fun MutableState<AnimeHeavenCatalog>.setCatalog(value: AnimeHeavenCatalog) {
    this.value = value
}

internal fun MutableState<AnimeHeavenTitle?>.setSelectedTitle(value: AnimeHeavenTitle?) {
    this.value = value
}

internal fun MutableState<AnimeHeavenStream?>.setSelectedStream(value: AnimeHeavenStream?) {
    this.value = value
}

internal fun MutableState<String>.setStatusText(value: String) {
    this.value = value
}

/**
 * Null is stored as given, so passing null empties the error state.
 */
internal fun MutableState<String?>.setErrorText(value: String?) {
    this.value = value
}

/**
 * Writing longValue keeps the primitive long unboxed. Every composable that reads this state is
 * then scheduled to recompose.
 */
internal fun MutableLongState.setElapsedMillis(value: Long) {
    longValue = value
}

/**
 * This only stores the Job. A Job already held is not cancelled here, so it keeps running unless
 * the caller cancels it.
 */
internal fun MutableState<Job?>.setActiveJob(value: Job?) {
    this.value = value
}

internal fun MutableLongState.setStartMillis(value: Long) {
    longValue = value
}

internal fun MutableState<String>.setMessageText(value: String) {
    this.value = value
}

internal fun MutableLongState.setPositionMillis(value: Long) {
    longValue = value
}

internal fun MutableState<String>.setSearchText(value: String) {
    this.value = value
}

internal fun MutableState<String>.setFilterText(value: String) {
    this.value = value
}

@Composable
private fun renderCatalogContent(
    query: String,
    catalog: AnimeHeavenCatalog,
    selectedTitle: AnimeHeavenTitle?,
    canTrack: Boolean,
    continueKey: String?,
    continueMessage: String?,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSelectTitle: (AnimeHeavenTitle) -> Unit,
    onOpenEpisode: (AnimeHeavenStream) -> Unit,
    onBack: () -> Unit,
    showEpisodeProgress: Boolean,
    onMarkEpisodeWatched: () -> Unit,
    scriptText: String,
    currentEpisodePositionMillis: Long,
    currentEpisodeKey: String?,
    onScriptTextChange: (String) -> Unit,
    onUpdateEpisodeProgress: (Int, Int) -> Unit,
    onClearEpisodeProgress: () -> Unit,
) {
    // Arguments are passed by position, so their order must match AnimeHeavenCatalogContent's
    // parameter list exactly. Several neighbours share a type (String?, Long, Boolean, () ->
    // Unit), so a swap still compiles and quietly miswires values or callbacks.
    AnimeHeavenCatalogContent(
        query,
        catalog,
        selectedTitle,
        canTrack,
        continueKey,
        continueMessage,
        onQueryChange,
        onSearch,
        onSelectTitle,
        onOpenEpisode,
        onBack,
        showEpisodeProgress,
        onMarkEpisodeWatched,
        scriptText,
        currentEpisodePositionMillis,
        currentEpisodeKey,
        onScriptTextChange,
        onUpdateEpisodeProgress,
        onClearEpisodeProgress,
    )
}

@Composable
private fun renderScreen(
    snapshot: AccountSessionSnapshot,
    fullScreenEnabled: () -> Boolean,
    continueRequest: AnimeContinueRequest?,
    onContinueHandled: () -> Unit,
) {
    // Positional as well, so the order must track AnimeHeavenScreen's parameters.
    AnimeHeavenScreen(
        snapshot,
        fullScreenEnabled,
        continueRequest,
        onContinueHandled,
    )
}
