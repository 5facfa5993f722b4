/*
 * Binds one catalog item to a play callback, giving a no-argument action that forwards it.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeClassic

internal class AnimeCatalogPlayAction(
    private val onPlay: (AnimeClassic) -> Unit,
    private val item: AnimeClassic,
) : () -> Unit {
    override fun invoke() {
        onPlay(item)
    }
}
