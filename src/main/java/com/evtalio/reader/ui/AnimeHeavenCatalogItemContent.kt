/*
 * Draws one catalog entry for a lazy list by taking the list element at the given index as an
 * AnimeHeavenItem and placing its card inside a rounded panel surface.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.evtalio.reader.AnimeHeavenItem
import com.evtalio.reader.AnimeHeavenTitle

private class AnimeHeavenCatalogItemContent(
    val items: List<Any?>,
    val loading: Boolean,
    val onTitle: (AnimeHeavenTitle) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless every indexed element is an AnimeHeavenItem.
        val item = items[index] as AnimeHeavenItem
        Surface(shape = RoundedCornerShape(12.dp), color = panel) { AnimeHeavenItemCardContent(loading, onTitle, item) }
    }
}
