/*
 * Stores a quality message for one page index in a snapshot map, replacing any previous message
 * for it.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class QualityMessageSetter(
    private val qualityMessages: SnapshotStateMap<Int, String>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(message: String) {
        qualityMessages[index] = message
    }
}
