/*
 * Builds a row showing an item's title beside an "Episodes ›" hint.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.evtalio.reader.AnimeHeavenItem

internal fun AnimeHeavenTitleLabel(item: AnimeHeavenItem): @Composable RowScope.() -> Unit = {
    Text(
        item.title,
        modifier = Modifier.weight(1f),
        fontSize = 15.sp,
        lineHeight = 21.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
    )
    Text("Episodes ›", fontSize = 11.sp)
}
