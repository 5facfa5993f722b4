/*
 * Marks one page as decoded: its index is added to the decoded set, removed from the failed set,
 * and its recorded load problem is dropped.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ClearPageState(
    private val index: Int,
    private val loadingProblems: SnapshotStateMap<Int, ReaderLoadIssue>,
    private val decodedPagesState: MutableState<Set<Int>>,
    private val failedPagesState: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // The + and - operators build new sets, and assigning a new set to the state value is what
        // notifies readers.
        decodedPagesState.value = decodedPagesState.value + index
        failedPagesState.value = failedPagesState.value - index
        loadingProblems.remove(index)
    }
}
