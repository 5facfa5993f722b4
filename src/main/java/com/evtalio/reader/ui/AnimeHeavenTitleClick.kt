/*
 * Wraps the title callback and one item into a no-argument click handler.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.AnimeHeavenItem

internal class AnimeHeavenTitleClick(
    private val onTitle: Function1<AnimeHeavenItem, Unit>,
    private val item: AnimeHeavenItem,
) : () -> Unit {
    override fun invoke() = onTitle(item)
}
