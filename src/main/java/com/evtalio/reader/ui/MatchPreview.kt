/*
 * Builds a match preview for the selected chapter on a background dispatcher and publishes it as
 * produced state.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.LibraryMaintenancePolicy
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.SourceMatchPreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<SourceMatchPreview?>.matchPreview(
    target: MangaTitle,
    selected: MutableState<String>,
    original: LibraryEntry
) {
    // Gives null when no chapter of the target has the selected id. The selected id is read once
    // per call, so later changes need another call.
    value = withContext(Dispatchers.Default) {
        target.chapters
            .firstOrNull { chapter -> chapter.id == selected.value }
            ?.let { chapter -> LibraryMaintenancePolicy.source(original, target, chapter) }
    }
}
