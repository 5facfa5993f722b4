/*
 * Builds the watched toggle's label: a watched episode shows its state plus the undo action, an
 * unwatched one only the action.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal fun AnimeHeavenWatchedLabel(watched: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        if (watched) "Watched ✓ · Mark unwatched" else "Mark watched",
        fontSize = 11.sp,
    )
}
