/*
 * Binds one catalog item to a bookmark callback, so calling it with no arguments forwards that
 * item.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeClassic

internal class AnimeCatalogBookmarkAction(
    private val onBookmark: (AnimeClassic) -> Unit,
    private val item: AnimeClassic,
) : () -> Unit {
    override fun invoke() {
        onBookmark(item)
    }
}
