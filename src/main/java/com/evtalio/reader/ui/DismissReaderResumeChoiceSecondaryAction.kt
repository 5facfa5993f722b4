/*
 * A second function object with the same effect: invoking it dismisses the reader resume choice.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController

internal class DismissReaderResumeChoiceSecondaryAction(
    private val app: MangaAppController,
) : () -> Unit {
    override fun invoke() {
        app.dismissReaderResumeChoice()
    }
}
