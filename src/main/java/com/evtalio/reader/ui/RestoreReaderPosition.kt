/*
 * Scrolls a list to a saved page and, when conflictPosition is set, also to the fraction inside
 * that page stored in the marker.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal suspend fun restoreReaderPosition(
    markerPage: Int,
    pages: List<String>,
    list: LazyListState,
    conflictPosition: Boolean,
    marker: String,
) {
    // An empty page list gives index 0.
    val index = markerPage.coerceIn(0, pages.lastIndex.coerceAtLeast(0))
    list.scrollToItem(index)
    if (!conflictPosition) return
    delay(200)
    // The marker ends with ":<fraction>" giving the offset within the page.
    val fraction = marker.substringAfterLast(':').toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
    val size = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.size ?: 0
    // A missing or unreadable fraction gives 0, and an item that is not visible gives size 0.
    list.scrollToItem(index, (size * fraction).roundToInt())
}
