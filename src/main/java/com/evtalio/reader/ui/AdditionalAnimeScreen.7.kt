package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import kotlinx.coroutines.Job

// Small helpers that set or read Compose state, and the confirm and dismiss handlers for the
// player dialog.

private fun handlePlayerConfirm(
    dismissOnConfirm: Boolean,
    confirmedStreamUrl: String?,
    onPlayerConfirm: () -> Unit,
    showLoading: MutableState<Boolean>,
    progressSaveJob: MutableState<Job?>,
    activeOriginalStreamUrl: MutableState<String?>,
    fallbackResumePosition: MutableLongState,
    fallbackStreamUrl: MutableState<String?>,
    currentPositionMs: State<Long>,
    preserveProgressOnHide: MutableState<Boolean>,
) {
    setDialogFlag149(showLoading, true)
    // showLoading is already true when the report runs, and this report asks for both
    // updateContent and rememberProgress.
    AdditionalAnimePlayerDialogReport(
        progressSaveJob,
        showLoading,
        activeOriginalStreamUrl,
        fallbackResumePosition,
        fallbackStreamUrl,
        currentPositionMs,
        updateContent = true,
        rememberProgress = true,
    )
    // preserveProgressOnHide is cleared only after the report, so it is still set while progress
    // is recorded.
    setDialogFlag137(preserveProgressOnHide, false)
    // Leave the player only when asked to and a stream was confirmed.
    if (dismissOnConfirm && confirmedStreamUrl != null) {
        onPlayerConfirm()
    }
}

/**
 * Records progress like the confirm path, but without updateContent and without changing
 * showLoading or preserveProgressOnHide first.
 */
private fun handlePlayerDismiss(
    onPlayerDismiss: () -> Unit,
    progressSaveJob: MutableState<Job?>,
    showLoading: MutableState<Boolean>,
    activeOriginalStreamUrl: MutableState<String?>,
    fallbackResumePosition: MutableLongState,
    fallbackStreamUrl: MutableState<String?>,
    currentPositionMs: State<Long>,
) {
    AdditionalAnimePlayerDialogReport(
        progressSaveJob,
        showLoading,
        activeOriginalStreamUrl,
        fallbackResumePosition,
        fallbackStreamUrl,
        currentPositionMs,
        rememberProgress = true,
    )
    // The dismiss callback runs last, after currentPositionMs has already been handed to the
    // report.
    onPlayerDismiss()
}

/**
 * Returns the lambda held in the state when this is called. A caller gets the handler stored most
 * recently, not one captured earlier.
 */
private fun readBooleanAction1(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun setStringState6(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCatalogState(state: MutableState<AdditionalAnimeCatalog>, value: AdditionalAnimeCatalog) {
    state.value = value
}

private fun setTitleState(state: MutableState<AdditionalAnimeTitle>, value: AdditionalAnimeTitle) {
    state.value = value
}

private fun setStreamState(state: MutableState<AdditionalAnimeStream?>, value: AdditionalAnimeStream?) {
    state.value = value
}

private fun setStringState21(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState24(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * longValue stores the Long without boxing, unlike value on a MutableState<Long>.
 */
private fun setLongState27(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setJobState30(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun setLongState46(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setStringState52(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLongState55(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readUnitAction64(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readBooleanAction128(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun readUnitAction129(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readUnitAction130(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readSeekAction131(state: State<(Long?, Long?, Boolean) -> Unit>): (Long?, Long?, Boolean) -> Unit {
    return state.value
}

/**
 * Replaces the whole host object. Compose state notices only reassignment, not changes inside the
 * current value.
 */
private fun setHostState143(state: MutableState<AnimeVideoHost>, value: AnimeVideoHost) {
    state.value = value
}

private fun setPairState146(state: MutableState<Pair<Long, Long>>, value: Pair<Long, Long>) {
    state.value = value
}

private fun setPairState152(state: MutableState<Pair<Long, Long>>, value: Pair<Long, Long>) {
    state.value = value
}

private fun setLongState155(state: MutableLongState, value: Long) {
    state.longValue = value
}
