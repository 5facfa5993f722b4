/*
 * Binds one catalog item to a details callback, so calling it with no arguments passes that item.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeClassic

internal class AnimeCatalogDetailsAction(
    private val onDetails: (AnimeClassic) -> Unit,
    private val item: AnimeClassic,
) : () -> Unit {
    override fun invoke() {
        onDetails(item)
    }
}
