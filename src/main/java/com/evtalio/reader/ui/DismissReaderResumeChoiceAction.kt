/*
 * Function object that dismisses the reader's resume choice on the controller when invoked.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController

internal class DismissReaderResumeChoiceAction(
    private val app: MangaAppController,
) : () -> Unit {
    override fun invoke() {
        app.dismissReaderResumeChoice()
    }
}
