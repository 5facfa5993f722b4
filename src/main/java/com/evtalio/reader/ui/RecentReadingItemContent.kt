package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evtalio.reader.LibraryCardDisplay
import com.evtalio.reader.MangaAppController

/**
 * Every row uses the same nowMillis, fixed when this is built.
 */
internal class RecentReadingItemContent(
    private val items: List<LibraryCardDisplay>,
    private val nowMillis: Long,
    private val controller: MangaAppController,
) {
    // Lazy list item: one row per recently read card, click handler remembered per controller and card.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val card = items[index]
        RecentReadingRow(
            card = card,
            nowMillis = nowMillis,
            onClick = remember(controller, card) {
                // Rebuilt only when controller or card changes, so recomposition keeps the same
                // click action instance.
                HomeScreenOpenEntryAction(controller, card)
            },
        )
    }
}
