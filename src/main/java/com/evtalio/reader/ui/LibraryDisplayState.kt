package com.evtalio.reader.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.evtalio.reader.LibraryDisplayProjector
import com.evtalio.reader.LibraryDisplaySnapshot
import com.evtalio.reader.LibraryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Projects the library entries off the main thread. Each owner starts from an
 * empty snapshot; later entry changes keep the previous snapshot visible while
 * it is marked as updating.
 */
@Composable
internal fun rememberLibraryDisplay(
    entries: List<LibraryEntry>,
    owner: String,
    enabled: Boolean = true
): LibraryDisplaySnapshot = key(owner) {
    // key(owner) drops this projector and the snapshot when the owner changes.
    val projector = remember { LibraryDisplayProjector() }
    val facts = if (enabled) entries else null
    // The snapshot starts as updating only when enabled with entries, so an empty or disabled
    // start shows as settled.
    val initial = LibraryDisplaySnapshot(updating = enabled && entries.isNotEmpty())
    produceState(initial, LibraryInput(facts)) {
        if (!enabled) return@produceState
        // The previous snapshot stays visible, marked updating, while the new projection runs.
        value = value.whileUpdating()
        value = withContext(Dispatchers.Default) {
            // ensureActive lets a restarted or cancelled producer stop a long projection early.
            projector.project(entries) { ensureActive() }
        }
    }.value
}
