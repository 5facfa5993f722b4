/*
 * Wraps a controller and one title in a no-argument callback that passes that title to
 * addPersonalTitle on each call.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaTitle

internal class AddPersonalTitleAction(
    private val app: MangaAppController,
    private val manga: MangaTitle,
) : () -> Unit {
    override fun invoke() = app.addPersonalTitle(manga)
}
