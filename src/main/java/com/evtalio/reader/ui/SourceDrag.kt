package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyListState

// startIndex is the row's index when the drag began, deltaY the pointer travel since then and size
// the dragged row's height, all in pixels.
internal data class SourceDrag(
    val id: String,
    val pointerY: Float,
    val grabOffset: Float,
    val startIndex: Int,
    val deltaY: Float = 0f,
    val size: Float = 0f,
) {
    fun dropIndex(list: LazyListState, previousIndex: Int): Int {
        val draggedTop = pointerY - grabOffset
        // Drop before the first other item whose midpoint lies below the dragged top; past the old
        // slot subtract one for the removed item, e.g. old 2, target 5 gives 4.
        list.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            item.key != id && draggedTop < item.offset + item.size / 2f
        }?.let { target ->
            return target.index - if (target.index > previousIndex) 1 else 0
        }
        // Otherwise drop after the last visible item.
        return list.layoutInfo.visibleItemsInfo.lastOrNull { it.key != id }
            ?.let { it.index + if (it.index < previousIndex) 1 else 0 }
            ?: previousIndex
    }
}
