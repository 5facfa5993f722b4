/*
 * Builds a full-width button for one item, disabled while loading, labeled with its title and
 * passing the item to onTitle when clicked.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evtalio.reader.AnimeHeavenItem

internal fun AnimeHeavenTitleButton(
    loading: Boolean,
    onTitle: (AnimeHeavenItem) -> Unit,
    item: AnimeHeavenItem,
): @Composable () -> Unit = {
    TextButton(
        onClick = remember(onTitle, item) { AnimeHeavenTitleClick(onTitle, item) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
        contentPadding = PaddingValues(14.dp),
        content = AnimeHeavenTitleLabel(item),
    )
}
