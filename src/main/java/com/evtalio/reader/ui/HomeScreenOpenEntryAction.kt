/*
 * Click handler that calls openEntry with the id of the card's manga, read each time it runs.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.LibraryCardDisplay
import com.evtalio.reader.MangaAppController

internal class HomeScreenOpenEntryAction(
    private val app: MangaAppController,
    private val card: LibraryCardDisplay,
) : () -> Unit {
    override fun invoke() {
        app.openEntry(card.entry.manga.id)
    }
}
