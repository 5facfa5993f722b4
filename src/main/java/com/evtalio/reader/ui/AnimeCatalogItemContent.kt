/*
 * Renders the catalog row at a given index as an AnimeClassicCard. It derives the card's busy
 * flags from the shared loading and saving state. Each callback is wrapped in a remembered
 * per-item action object, so the card receives no-argument actions.
 */
package com.evtalio.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evtalio.reader.AnimeClassic

internal class AnimeCatalogItemContent(
    private val items: List<AnimeClassic>,
    private val loading: Boolean,
    private val saving: String?,
    private val onDetails: (AnimeClassic) -> Unit,
    private val onBookmark: (AnimeClassic) -> Unit,
    private val onPlay: (AnimeClassic) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading the list throws IndexOutOfBoundsException for an index outside items, so callers
        // must pass an index below its size.
        val classic = items[index]
        // Every card is busy while loading or while any item is being saved. For example, if
        // saving holds another item's id, this card is still busy.
        val busy = loading || saving != null
        // True only for the card whose id equals the saving value.
        val isSavingThis = saving == classic.id
        // Keyed on both the callback and the item, so the action is rebuilt when either changes
        // and the same instance is reused otherwise.
        val onDetailsAction = remember(onDetails, classic) {
            AnimeCatalogDetailsAction(onDetails, classic)
        }
        val onBookmarkAction = remember(onBookmark, classic) {
            AnimeCatalogBookmarkAction(onBookmark, classic)
        }
        val onPlayAction = remember(onPlay, classic) {
            AnimeCatalogPlayAction(onPlay, classic)
        }
        AnimeClassicCard(
            classic,
            busy,
            isSavingThis,
            onDetailsAction,
            onBookmarkAction,
            onPlayAction,
        )
    }
}
